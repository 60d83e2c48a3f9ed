// A plain stand-in for GoogleCloudMessaging (Google Cloud Messaging), written from the app's callers.
// Registration is local and deterministic; push messages reach the app as the intents its
// receiver takes, with the type in the "message_type" extra.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.IOException;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static GoogleCloudMessaging instance;

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging(context);
        }
        return instance;
    }

    /**
     * Returns the registration id: the system property gcm.regid when set, otherwise
     * "local-gcm-" + sender ids + "-" + the device's ANDROID_ID.
     */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0 || TextUtils.isEmpty(senderIds[0])) {
            throw new IOException("INVALID_SENDER");
        }
        // The gcm.regid override exists only in this stub; the library's register has no such
        // property and gets its id from the GCM service.
        String fixed = System.getProperty("gcm.regid");
        if (!TextUtils.isEmpty(fixed)) {
            return fixed;
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(androidId)) {
            androidId = "device";
        }
        return "local-gcm-" + TextUtils.join(",", senderIds) + "-" + androidId;
    }

    /** Nothing is held for the registration here, so there is nothing to release. */
    public void unregister() throws IOException {
    }

    /** The intent's "message_type" extra; a plain message when it has none. */
    public String getMessageType(Intent intent) {
        String type = intent == null ? null : intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }
}
