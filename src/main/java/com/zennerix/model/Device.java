/*
 * Collects the running device's platform type code, its device id and any stored GCM registration
 * id when it is constructed, so a login body can carry them.
 */
package com.zennerix.model;

import android.content.Context;

import com.norrolor.AgmoEnum;
import com.norrolor.gcm.DeviceInfo;
import com.norrolor.gcm.GcmRegistrar;

/**
 * Device details sent inside the login bodies, under the same keys ServerUtil uses when it
 * registers the device.
 */
public class Device {

    /**
     * Set once in the public constructor; the class has no setters or getters.
     */
    private int DeviceType;
    private String DeviceId;
    private String RegistrationId;

    /**
     * Kept for reflection only.
     */
    @SuppressWarnings("unused")
    private Device() {
    }

    public Device(Context context) {
        DeviceType = AgmoEnum.DeviceType.ANDROID.code;
        DeviceId = DeviceInfo.id(context);
        // Read from the GCM preferences directly: GcmRegistrar's own getter needs register() to
        // have run first. An empty id means the device is not registered with GCM yet.
        RegistrationId = context.getSharedPreferences("GCM", Context.MODE_PRIVATE)
                .getString(GcmRegistrar.PROPERTY_REG_ID, "");
    }
}
