/*
 * Keeps the signed-in user as a lazily created process-wide singleton backed by default shared
 * preferences. The user object is stored as a string under "user_obj" and parsed back with
 * User.fromJson on first access. The access token is stored separately under "token" through
 * PrefUtil, and setUser keeps the two entries in step.
 */
package com.norrolor;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.zennerix.model.User;

public class AgmoUser {
    private final String userKey = "user_obj";
    private final String rewardKey = "reward_obj";

    public User user;

    public Context context;

    public static AgmoUser instance;

    /**
     * The check-then-create has no synchronization. The context passed on the first call is kept,
     * and contexts passed on later calls are ignored.
     */
    public static AgmoUser getInstance(Context context) {
        if (instance == null) {
            instance = new AgmoUser(context);
        }
        return instance;
    }

    private AgmoUser(Context context) {
        // Keeps the application context, so the singleton never holds on to an Activity.
        this.context = context.getApplicationContext();
        user = getUser();
    }

    final public User getUser() {
        if (user == null) {
            final String json = PreferenceManager.getDefaultSharedPreferences(context).getString(
                    userKey, null);
            user = User.fromJson(json);
        }
        return user;
    }

    final public void setUser(User user) {
        if (user == null) {
            return;
        }
        // A user that arrives without a token takes the stored token. A user that arrives with a
        // token overwrites the stored one. Either way, the saved object and the "token" entry end
        // up agreeing.
        if (TextUtils.isEmpty(user.getAccessToken())) {
            user.setAccessToken(getAccessToken());
        } else {
            PrefUtil.saveString(context, "token", user.getAccessToken());
        }
        this.user = user;
        // Stores user.toString(), which getUser later parses with User.fromJson, so those two
        // formats must stay compatible. apply() writes the value asynchronously.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(userKey, user.toString()).apply();

    }

    final public boolean hasAccessToken() {
        return !TextUtils.isEmpty(getAccessToken());
    }

    final public String getAccessToken() {
        return PrefUtil.getString2(context, "token");
    }
}
