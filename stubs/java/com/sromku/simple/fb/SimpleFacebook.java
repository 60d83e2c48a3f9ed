// A plain stand-in for Simple Facebook's SimpleFacebook, written from the app's callers.
// Sign-in is local: login always succeeds as the account that system properties name
// (fb.id, fb.name; fb.friends = comma-separated id:name pairs), and nothing goes over the network.
package com.sromku.simple.fb;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.facebook.FacebookSdk;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.sromku.simple.fb.entities.Feed;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnActionListener;
import com.sromku.simple.fb.listeners.OnFriendsListener;
import com.sromku.simple.fb.listeners.OnInviteListener;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnLogoutListener;
import com.sromku.simple.fb.listeners.OnNewPermissionsListener;
import com.sromku.simple.fb.listeners.OnProfileListener;
import com.sromku.simple.fb.listeners.OnPublishListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * One shared session with the sign-in service. Every callback is posted on the main looper.
 */
public class SimpleFacebook {

    private static final String NOT_LOGGED_IN = "You are not logged in";

    private static SimpleFacebook instance;
    private static SimpleFacebookConfiguration configuration = new SimpleFacebookConfiguration.Builder().build();

    private Activity activity;
    private boolean loggedIn;
    private final Set<Permission> granted = new LinkedHashSet<Permission>();
    private int requestCount;
    /** The feed posts published, in order (what the service would show on the user's wall). */
    public final List<Feed> published = new ArrayList<Feed>();

    private SimpleFacebook() {
    }

    public static void setConfiguration(SimpleFacebookConfiguration configuration) {
        SimpleFacebook.configuration = configuration;
    }

    /** Makes the shared instance if there is none and binds it to this activity. */
    public static void initialize(Activity activity) {
        // the app's share dialogs are the real Facebook SDK's, which must be started first
        FacebookSdk.sdkInitialize(activity.getApplicationContext());
        if (instance == null) {
            instance = new SimpleFacebook();
        }
        instance.activity = activity;
    }

    public static SimpleFacebook getInstance(Activity activity) {
        initialize(activity);
        return instance;
    }

    /** The shared instance, or null when no activity has asked for one yet. */
    public static SimpleFacebook getInstance() {
        return instance;
    }

    /** Sign-in here opens no screen, so no result belongs to it. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** Drops the activity reference; the session itself stays. */
    public void clean() {
        activity = null;
    }

    public boolean isLogin() {
        return loggedIn;
    }

    /**
     * Logs in as the local account. Publishing permissions are granted here only when the
     * configuration asks for all permissions at once; otherwise they need requestNewPermissions.
     */
    public void login(final OnLoginListener listener) {
        loggedIn = true;
        for (Permission permission : configuration.permissions) {
            if (configuration.askForAllPermissionsAtOnce || !permission.isPublish()) {
                granted.add(permission);
            }
        }
        if (listener != null) {
            final String token = token();
            final List<Permission> accepted = new ArrayList<Permission>(granted);
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onLogin(token, accepted, new ArrayList<Permission>());
                }
            });
        }
    }

    public void logout(final OnLogoutListener listener) {
        loggedIn = false;
        granted.clear();
        if (listener != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onLogout();
                }
            });
        }
    }

    /** Grants every permission asked for, once logged in. */
    public void requestNewPermissions(Permission[] permissions, final OnNewPermissionsListener listener) {
        if (!loggedIn) {
            if (listener != null) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFail(NOT_LOGGED_IN);
                    }
                });
            }
            return;
        }
        final List<Permission> accepted = permissions == null
                ? new ArrayList<Permission>() : new ArrayList<Permission>(Arrays.asList(permissions));
        granted.addAll(accepted);
        if (listener != null) {
            final String token = token();
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(token, accepted, new ArrayList<Permission>());
                }
            });
        }
    }

    /** True when logged in with every permission the configuration lists. */
    public boolean isAllPermissionsGranted() {
        return loggedIn && granted.containsAll(configuration.permissions);
    }

    /** The session's token, or null when logged out. */
    public AccessToken getAccessToken() {
        if (!loggedIn) {
            return null;
        }
        List<String> permissions = new ArrayList<String>();
        for (Permission permission : granted) {
            permissions.add(permission.getValue());
        }
        // The token is built here from the session and the properties; the library returns the
        // Facebook SDK's current AccessToken instead.
        String appId = TextUtils.isEmpty(configuration.appId) ? "local-app" : configuration.appId;
        return new AccessToken(token(), appId, userId(), permissions, Collections.<String>emptyList(),
                AccessTokenSource.NONE, null, null);
    }

    public void getProfile(final OnProfileListener listener) {
        if (listener == null) {
            return;
        }
        if (!loggedIn) {
            failLater(listener, NOT_LOGGED_IN);
            return;
        }
        final Profile profile = new Profile(userId(), System.getProperty("fb.name", "Local User"), null);
        post(new Runnable() {
            @Override
            public void run() {
                listener.onThinking();
                listener.onComplete(profile);
            }
        });
    }

    /** The friends that fb.friends lists; the name is filled when the properties ask for it. */
    public void getFriends(Profile.Properties properties, final OnFriendsListener listener) {
        if (listener == null) {
            return;
        }
        if (!loggedIn) {
            failLater(listener, NOT_LOGGED_IN);
            return;
        }
        boolean withName = properties == null || properties.getNames().contains("name");
        final List<Profile> friends = new ArrayList<Profile>();
        String list = System.getProperty("fb.friends", "");
        for (String entry : list.split(",")) {
            entry = entry.trim();
            if (entry.length() == 0) {
                continue;
            }
            int colon = entry.indexOf(':');
            String id = colon < 0 ? entry : entry.substring(0, colon).trim();
            String name = colon < 0 ? entry : entry.substring(colon + 1).trim();
            friends.add(new Profile(id, withName ? name : null, null));
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onThinking();
                listener.onComplete(friends);
            }
        });
    }

    /**
     * Invites the friends whose ids are in the comma-separated list. The data argument goes with
     * the invite and may be null.
     */
    public void invite(String to, String message, final OnInviteListener listener, String data) {
        if (listener == null) {
            return;
        }
        if (!loggedIn) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onFail(NOT_LOGGED_IN);
                }
            });
            return;
        }
        // The message and data are never used and no dialog opens here, so onCancel is never
        // called; the library shows the invite in the service's request dialog, where the user can
        // cancel.
        final List<String> invited = new ArrayList<String>();
        if (to != null) {
            for (String id : to.split(",")) {
                if (id.trim().length() > 0) {
                    invited.add(id.trim());
                }
            }
        }
        final String requestId = "local-request-" + (++requestCount);
        post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(invited, requestId);
            }
        });
    }

    /** Publishes the feed post; it needs the publish permission. */
    public void publish(Feed feed, final OnPublishListener listener) {
        if (!loggedIn || !granted.contains(Permission.PUBLISH_ACTION)) {
            if (listener != null) {
                failLater(listener, loggedIn ? "Permission " + Permission.PUBLISH_ACTION.getValue() + " not granted"
                        : NOT_LOGGED_IN);
            }
            return;
        }
        published.add(feed);
        final String postId = userId() + "_" + (++requestCount);
        if (listener != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onThinking();
                    listener.onComplete(postId);
                }
            });
        }
    }

    private static String userId() {
        return System.getProperty("fb.id", "1001");
    }

    private static String token() {
        return "local-fb-" + userId();
    }

    private void failLater(final OnActionListener listener, final String reason) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onFail(reason);
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
