// A plain stand-in for Simple Facebook's OnLogoutListener, written from the app's callers.
package com.sromku.simple.fb.listeners;

public interface OnLogoutListener {

    void onLogout();
}
