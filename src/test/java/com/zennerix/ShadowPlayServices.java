/*
 * As a Robolectric shadow, it replaces the library's availability check in every test class that
 * lists it in @Config.
 */
package com.zennerix;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's part: the phone the app runs on has Google Play services installed. The library checks for the
 * services app and its signature, which no Robolectric device has, so this shadow answers that it is there.
 */
@Implements(GooglePlayServicesUtil.class)
public class ShadowPlayServices {

    @Implementation
    public static int isGooglePlayServicesAvailable(Context context) {
        // 0 is ConnectionResult.SUCCESS.
        return 0;
    }
}
