/*
 * Email and password credentials bundled with a Device built from a Context, turned into JSON by
 * toString.
 */
package com.zennerix.model;

import android.content.Context;

import com.norrolor.Utils;

public class Login {

    private String Email;
    private String Password;
    private Device device;

    /**
     * Gson can create objects through a private no-args constructor; this one leaves device null,
     * whereas the public constructor always builds one.
     */
    @SuppressWarnings("unused")
    private Login() {
    }

    public Login(Context context) {
        device = new Device(context);
    }

    public String getEmail() {
        return Email;
    }

    public void setEmail(String email) {
        this.Email = email;
    }

    public Login withEmail(String email) {
        this.Email = email;
        return this;
    }

    public String getPassword() {
        return Password;
    }

    public void setPassword(String password) {
        this.Password = password;
    }

    public Login withPassword(String password) {
        this.Password = password;
        return this;
    }

    @Override
    public String toString() {

        // Produces the JSON form of the credentials and device through the Gson from Utils.
        return Utils.getGson().toJson(this);
    }
}
