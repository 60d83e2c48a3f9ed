/*
 * An OAuth sign-in request carrying the provider type, id and token plus a Device built from a
 * Context, serialized to JSON by toString. Each field has a setter and a chainable with... method
 * that returns this, so a request can be built in one expression after the constructor.
 */
package com.zennerix.model;

import android.content.Context;

import com.norrolor.Utils;

public class OAuthLogin {

    /**
     * A plain int code; this class places no limits on its value.
     */
    private int OAuthType;
    private String OAuthId;
    private String OAuthToken;
    private Device device;

    /**
     * Gson can create objects through a private no-args constructor; this one leaves device null,
     * whereas the public constructor always builds one.
     */
    @SuppressWarnings("unused")
    private OAuthLogin() {
    }

    public OAuthLogin(Context context) {
        device = new Device(context);
    }

    public int getOAuthType() {
        return OAuthType;
    }

    public void setOAuthType(int oAuthType) {
        this.OAuthType = oAuthType;
    }

    public OAuthLogin withOAuthType(int oAuthType) {
        this.OAuthType = oAuthType;
        return this;
    }

    public String getOAuthId() {
        return OAuthId;
    }

    public void setOAuthId(String oAuthId) {
        this.OAuthId = oAuthId;
    }

    public OAuthLogin withOAuthId(String oAuthId) {
        this.OAuthId = oAuthId;
        return this;
    }

    public String getOAuthToken() {
        return OAuthToken;
    }

    public void setOAuthToken(String oAuthToken) {
        this.OAuthToken = oAuthToken;
    }

    public OAuthLogin withOAuthToken(String oAuthToken) {
        this.OAuthToken = oAuthToken;
        return this;
    }

    @Override
    public String toString() {

        // Produces the JSON form of the request, including the device, through the Gson from
        // Utils.
        return Utils.getGson().toJson(this);
    }
}
