package com.norrolor.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.norrolor.Utils;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Main class, facade for GCM
 */
public class GcmRegistrar {
  /**
   * Extra used on the intent sent to the broadcast receiver, to indicate the message to be displayed.
   */
  public static final String EXTRA_MESSAGE = "message";

  /**
   * Tag used on log messages.
   */
  static final String TAG = "GCM";

  /**
   * Both keys live in the private preferences file named by TAG.
   */
  public static final String PROPERTY_REG_ID = "registration_id";
  private static final String PROPERTY_APP_VERSION = "appVersion";

  /**
   * Sender ID passed to {@link #register(Context, String)}.
   */
  static String SENDER_ID;

  static String regid;

  private static GoogleCloudMessaging gcm;

  /**
   * This holds the application context, so no Activity is retained. Every static method below
   * needs register or reRegister to have run first, because they read this field.
   */
  private static Context mContext;

  /**
   * Registers with GCM in the background if no registration ID is stored; otherwise the stored
   * registration ID is sent again to the server when the network is available.
   */
  public static void register(Context context, String senderId) {
    // A null context does nothing.
    if (context != null) {
      // Cache a reference to the application context, so it can be
      // passed to the server
      mContext = context.getApplicationContext();
      SENDER_ID = senderId;
      // Check device for Play Services APK. If check succeeds,
      // proceed with GCM registration.
      if (checkPlayServices(context)) {
        gcm = GoogleCloudMessaging.getInstance(mContext);
        regid = getRegistrationId(mContext);

        // The id is empty both when none is stored and when the app version changed since it was
        // stored.
        if (TextUtils.isEmpty(regid)) {
          registerInBackground();
        } else {
          if (Utils.isNetworkAvailable(context)) {
            reRegister(context, senderId);
          }
        }
      } else {
        // If we don't have google services need to reregister on device server
        new AsyncTask<Void, Void, Void>() {
          @Override
          protected final Void doInBackground(Void... params) {
            // This is network I/O with retry sleeps, so it runs off the main thread. This branch
            // does not read regid from preferences.
            sendRegistrationIdToBackend(regid);
            return null;
          }
        }.execute();

      }
    }
  }

  /**
   * register calls this only when an id is stored, and this calls register only when none is, so
   * the two never recurse into each other.
   */
  public static void reRegister(Context context, String senderId) {
    if (context != null) {
      // Cache a reference to the application context, so it can be
      // passed to the server
      mContext = context.getApplicationContext();
      SENDER_ID = senderId;
      regid = getRegistrationId(mContext);

      if (TextUtils.isEmpty(regid)) {
        register(context, senderId);
      } else {
        new AsyncTask<Void, Void, Void>() {
          @Override
          protected final Void doInBackground(Void... params) {
            sendRegistrationIdToBackend(regid);
            return null;
          }
        }.execute();

      }
    }
  }


  private static boolean checkPlayServices(Context context) {
    // 0 is ConnectionResult.SUCCESS. The check uses mContext, not the argument.
    return GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext) == 0;
  }

  private static void storeRegistrationId(String regid) {
    final SharedPreferences prefs = getGcmPreferences();
    // Stores the versionCode with the id, so after an app update getRegistrationId reports no id.
    int appVersion = getAppVersion();
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString(PROPERTY_REG_ID, regid);
    editor.putInt(PROPERTY_APP_VERSION, appVersion);
    editor.commit();
  }

  public static String getRegistrationId(Context context) {
    final SharedPreferences prefs = getGcmPreferences();
    String registrationId = prefs.getString(PROPERTY_REG_ID, "");
    if (TextUtils.isEmpty(registrationId)) {
      return "";
    }
    // Check if app was updated; if so, it must clear the registration ID
    // since the existing regID is not guaranteed to work with the new
    // app version.
    int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
    int currentVersion = getAppVersion();
    if (registeredVersion != currentVersion) {
      return "";
    }
    return registrationId;
  }

  /**
   * This only reflects a valid id stored locally. The server is not consulted.
   */
  public static boolean isRegisteredOnServer(Context context) {
    return !TextUtils.isEmpty(getRegistrationId(context));
  }

  /**
   * Registers the application with GCM servers asynchronously.
   * Stores the registration ID and the app versionCode in the application's shared preferences.
   */
  private static void registerInBackground() {
    new AsyncTask<Void, Void, String>() {
      @Override
      protected final String doInBackground(Void... params) {
        String msg = "";
        try {
          if (gcm == null) {
            gcm = GoogleCloudMessaging.getInstance(mContext);
          }
          // gcm.register blocks on the network, which is why this runs in an AsyncTask. The id is
          // stored before it is sent, so if the backend rejects it, unregister clears the
          // preferences and the next register call fetches a new id.
          regid = gcm.register(SENDER_ID);
          msg = "Device registered, registration ID=" + regid;

          // Persist the regID - no need to register again.
          storeRegistrationId(regid);

          // Send the registration ID to the server over HTTP.
          sendRegistrationIdToBackend(regid);
        } catch (IOException ex) {
          // On IOException nothing is stored, so the next register call tries again.
          msg = "Error :" + ex.getMessage();
        }
        return msg;
      }
    }.execute(null, null, null);
  }

  public static void unregister() {
    if (checkPlayServices(mContext)) {
      try {
        if (gcm == null) {
          gcm = GoogleCloudMessaging.getInstance(mContext);
        }
        gcm.unregister();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    // The preferences are cleared even when Play Services is unavailable or gcm.unregister threw.
    getGcmPreferences().edit().clear().commit();
  }

  /**
   * Gets the current app version.
   */
  private static int getAppVersion() {
    try {
      PackageInfo packageInfo = mContext.getPackageManager()
          .getPackageInfo(mContext.getPackageName(), 0);
      return packageInfo.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      // Should never happen
      throw new RuntimeException("Could not get package name: " + e);
    }
  }

  /**
   * @return Application's shared preferences.
   */
  private static SharedPreferences getGcmPreferences() {
    return mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
  }

  /**
   * Sends the registration ID to your server over HTTP
   */
  private static void sendRegistrationIdToBackend(String regid) {
    // Blocks for up to five attempts with sleeps in between. Call only off the main thread.
    boolean registered = ServerUtil.register(mContext, regid);
    if (!registered) {
      // Something went wrong at server, unregister.
      unregister();
    }
  }
}
