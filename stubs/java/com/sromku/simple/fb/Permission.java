// A plain stand-in for Simple Facebook's Permission, written from the app's callers.
package com.sromku.simple.fb;

/**
 * The permissions the app asks for. {@link #getValue()} is the name the permission goes by on the
 * sign-in service.
 */
public enum Permission {
    /**
     * Only four permissions exist here; the library's enum lists many more.
     */
    PUBLIC_PROFILE("public_profile", false),
    USER_FRIENDS("user_friends", false),
    EMAIL("email", false),
    PUBLISH_ACTION("publish_actions", true);

    private final String value;
    private final boolean publish;

    Permission(String value, boolean publish) {
        this.value = value;
        this.publish = publish;
    }

    public String getValue() {
        return value;
    }

    /** True for a permission that lets the app post for the user, granted apart from login. */
    boolean isPublish() {
        return publish;
    }
}
