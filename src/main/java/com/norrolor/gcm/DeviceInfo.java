/*
 * Reads the device's ANDROID_ID setting and maps null to an empty string, so callers always get a
 * non-null identifier.
 */
package com.norrolor.gcm;

import android.content.Context;
import android.provider.Settings;

/**
 * Identifies this device to the server.
 */
public final class DeviceInfo {

  private DeviceInfo() {
  }

  /**
   * The ANDROID_ID of this device, or "" when the system gives none.
   */
  public static String id(Context context) {
    String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    return id != null ? id : "";
  }
}
