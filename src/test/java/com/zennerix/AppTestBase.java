package com.zennerix;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norrolor.AgmoUser;
import com.norrolor.NotificationHelper;
import com.norrolor.Utils;
import com.zennerix.controller.Twitter11;
import com.zennerix.model.User;
import com.zennerix.ui.group.GroupHolder;
import com.zennerix.util.FollowHolder;
import com.zennerix.util.PostHolder;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubs.server.ApiServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: one replacement API server from stubs/ for the whole run, the app pointed at it, the
 * server's state and the app's static state cleared before each test (Robolectric keeps one class loader across
 * tests), and the helpers that play the system's part: running started services, following started activities,
 * letting the main looper run until the server's answer has landed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlayServices.class)
public abstract class AppTestBase {

    protected static ApiServer server;

    protected Application app;

    @Before
    public void setUpApp() throws Exception {
        if (server == null) {
            server = ApiServer.start();
            System.setProperty("api.base", server.baseUrl());
        }
        server.reset();
        app = RuntimeEnvironment.getApplication();
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        Crouton.cancelAllCroutons();
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "test-device-1");
        AgmoUser.instance = null;
        Twitter11.instance = null;
        NotificationHelper.notificationManager = null;
        PostHolder.clear();
        FollowHolder.clear();
        GroupHolder.clear();
        clearStatic("com.norrolor.PhotoPickerHelper", "instance", "fragmentRef");
        clearStatic("com.zennerix.ui.post.ChoicesTagFragment", "cachedUsers");
        clearStatic("com.norrolor.gcm.GcmRegistrar", "regid", "gcm", "mContext");
        clearStatic("com.zennerix.services.DeleteService", "deletedPostId");
    }

    /** A new process starts with these unset; Robolectric keeps them from the test before. */
    private static void clearStatic(String type, String... names) throws Exception {
        for (String name : names) {
            java.lang.reflect.Field field = Class.forName(type).getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Registers an individual account on the server with the app's Register body shape. */
    protected static void register(String email, String password, String name) throws Exception {
        call("POST", "/Api/Account/Register", "{\"Email\":\"" + email + "\",\"Password\":\"" + password
                + "\",\"Role\":2,\"UserProfile\":{\"Name\":\"" + name + "\",\"Gender\":1,"
                + "\"Birthday\":\"1990-01-01T00:00:00\",\"CountryId\":\"1\",\"StateId\":\"101\"}}");
    }

    /** Registers an account and signs the app in as it, as the app's sign-in screen does. */
    protected User signedIn(String email, String name) throws Exception {
        register(email, "secret1", name);
        String json = call("POST", "/Api/Account/LoginEmail",
                "{\"Email\":\"" + email + "\",\"Password\":\"secret1\"}");
        User user = Utils.getGson().fromJson(json, User.class);
        AgmoUser.getInstance(app).setUser(user);
        return user;
    }

    /** A plain HTTP call to the server, for setting up what another user does. */
    protected static String call(String method, String path, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        conn.setRequestMethod(method);
        if (body != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
        }
        int code = conn.getResponseCode();
        InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; in != null && (n = in.read(chunk)) > 0; ) {
            buffer.write(chunk, 0, n);
        }
        String text = buffer.toString("UTF-8");
        if (code != 200) {
            throw new IllegalStateException(method + " " + path + " -> " + code + " " + text);
        }
        return text;
    }

    /** Runs the main looper for the given time of the app's clock. */
    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    /**
     * Lets the main looper run, and the services the app started run as the system would run them, until the
     * condition holds; fails after twenty seconds.
     */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            Thread.sleep(20);
            idle(20);
        }
    }

    /** Starts each service the app asked for, as the system does. */
    @SuppressWarnings("unchecked")
    protected void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() == null) {
                continue; // a bind to another app's service (the store's billing), which no device here has
            }
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        }
    }

    /** Launches an activity as the system does for the intent the app built. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T launch(Intent intent) throws Exception {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Launches the activity that the given one started last. */
    protected static <T extends Activity> T next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity was started", intent != null);
        return launch(intent);
    }

    /** The launcher's start of the app: SplashScreenActivity, then the screen it goes to after its delay. */
    protected static Activity launchApp(Intent intent) throws Exception {
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class, intent).setup().get();
        idle(2100);
        return next(splash);
    }

    protected static Activity launchApp() throws Exception {
        return launchApp(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Whether the view tree shows this text in a visible TextView. */
    protected static boolean shows(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    protected static boolean shows(Activity activity, String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }
}
