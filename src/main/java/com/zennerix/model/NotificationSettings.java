/*
 * Two notification preference flags read from the JSON keys PostOwner and ThirdParty; a missing
 * key reads as false.
 */
package com.zennerix.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NotificationSettings {

    @Expose
    @SerializedName(value = "PostOwner")
    private boolean postOwner;

    @Expose
    @SerializedName(value = "ThirdParty")
    private boolean thirdParty;

    public boolean isPostOwner() {
        return postOwner;
    }

    public boolean isThirdParty() {
        return thirdParty;
    }
}
