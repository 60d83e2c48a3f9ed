/*
 * Collects the role, email, password and user profile for a registration, built through chained
 * with-methods such as new Register().withEmail(e).withPassword(p) and rendered as JSON by
 * toString through the shared Gson from Utils.getGson().
 */
package com.zennerix.model;

import com.norrolor.Utils;

public class Register {

    private int Role;
    private String Email;
    private String Password;
    private UserProfile UserProfile;

    public int getRole() {
        return Role;
    }
    public void setRole(int role) {
        Role = role;
    }
    public Register withRole(int role) {
        Role = role;
        return this;
    }

    public String getEmail() {
        return Email;
    }
    public void setEmail(String email) {
        Email = email;
    }
    public Register withEmail(String email) {
        Email = email;
        return this;
    }

    public String getPassword() {
        return Password;
    }
    public void setPassword(String password) {
        Password = password;
    }
    public Register withPassword(String password) {
        Password = password;
        return this;
    }

    public com.zennerix.model.UserProfile getUserProfile() {
        return UserProfile;
    }
    public void setUserProfile(com.zennerix.model.UserProfile userProfile) {
        UserProfile = userProfile;
    }
    public Register withUserProfile(com.zennerix.model.UserProfile userProfile) {
        UserProfile = userProfile;
        return this;
    }

    @Override
    public String toString() {
        // With no @Expose anywhere in this class, a shared Gson that only honors exposed fields
        // writes {}, while one that does not filter writes all four fields, Password included.
        return Utils.getGson().toJson(this);
    }
}
