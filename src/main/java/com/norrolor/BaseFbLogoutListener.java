/*
 * Implements the logout callback as an empty method for subclasses to override.
 */
package com.norrolor;

import com.sromku.simple.fb.listeners.OnLogoutListener;

public class BaseFbLogoutListener implements OnLogoutListener {

    @Override
    public void onLogout() {
    }
}
