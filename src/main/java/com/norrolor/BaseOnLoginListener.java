package com.norrolor;

import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.listeners.OnLoginListener;

import java.util.List;

/**
 * All four callbacks do nothing, so a subclass overrides only the outcomes it handles; the others
 * are ignored.
 */
public class BaseOnLoginListener implements OnLoginListener {

    @Override
    public void onLogin(String accessToken, List<Permission> acceptedPermissions, List<Permission> declinedPermissions) {
        // Implemented in child class
    }

    @Override
    public void onCancel() {
        // Implemented in child class
    }

    @Override
    public void onException(Throwable throwable) {
        // Implemented in child class
    }

    @Override
    public void onFail(String reason) {
        // Implemented in child class
    }
}
