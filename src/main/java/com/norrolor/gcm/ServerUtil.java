package com.norrolor.gcm;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.norrolor.AgmoEnum;
import com.norrolor.URLConst;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

/**
 * Sends the GCM registration of this device to the app's server.
 */
public final class ServerUtil {
  private static final String TAG = "GCM";
  private static final int MAX_ATTEMPTS = 5;
  private static final int BACKOFF_MILLI_SECONDS = 2000;
  private static final Random random = new Random();

  /**
   * Register this account with the server.
   *
   * @param context application context
   * @param regId   The registration ID for this device.
   */
  public static boolean register(Context context, String regId) {
    String serverUrl = URLConst.getDeviceUrl();
    HashMap<String, Object> params = new HashMap<String, Object>();
    // These map keys become the JSON field names of the POST body.
    params.put("DeviceType", AgmoEnum.DeviceType.ANDROID.code);
    params.put("RegistrationId", regId);
    params.put("DeviceId", DeviceInfo.id(context));

    // The first wait is 2000–2999 ms and doubles after each failure. Five attempts give four
    // sleeps. Starting at 2500, they are 2500 + 5000 + 10000 + 20000 = 37500 ms before giving up.
    long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
    // Once GCM returns a registration id, we need to register on our server
    // As the server might be down, we will retry it a couple times.
    for (int i = 1; i <= MAX_ATTEMPTS; i++) {
      try {
        // Send a sync message to this server
        ServerUtil.post(context, serverUrl, params);
        TextUtils.isEmpty(regId);
        return true;
      } catch (Exception e) {
        e.printStackTrace();
        // Retry on any error.
        if (i == MAX_ATTEMPTS) {
          break;
        }
        try {
          Thread.sleep(backoff);
        } catch (InterruptedException e1) {
          // Interrupted - give up.
          Thread.currentThread().interrupt();
          // Restores the interrupt flag so callers further up can still see the interruption.
          return false;
        }
        // Increase backoff exponentially
        backoff *= 2;
      }
    }
    // At this point all attempts to register the device on our server have failed
    return false;
  }

  /**
   * Issue a POST request to the server.
   */
  private static void post(Context context, String endpoint, Map<String, Object> params) throws IOException {
    URL url = new URL(endpoint);

    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    conn.setRequestMethod("POST");

    conn.setRequestProperty("Cache-Control", "no-cache");
    conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
    conn.setRequestProperty("Accept-Encoding", "gzip,deflate");
    conn.setRequestProperty("Accept", "*/*");
    conn.setDoOutput(true);

    // Building the post parameters
    JSONObject json = new JSONObject(params);
    String body = json.toString();
    conn.setFixedLengthStreamingMode(body.length());

    // Send the request.
    try {
      OutputStream os = conn.getOutputStream();
      os.write(body.getBytes("UTF-8"));
      os.close();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // Handle the response
      int status = conn.getResponseCode();
      String message = conn.getResponseMessage();
      conn.disconnect();

      if (status != 200) {
        Log.wtf(TAG, message);
        throw new IOException("Post failed with error code " + status);
      }
    }
  }
}
