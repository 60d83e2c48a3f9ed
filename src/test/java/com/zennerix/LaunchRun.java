/*
 * Runs as one standalone launch outside AppTestBase. When the start.user property names an email,
 * it first registers and signs in that account on the server at api.base. It then starts the
 * splash screen, runs looper time past its delay and follows the activity started next. After
 * about three real seconds of further looper and network time, it prints that activity's class and
 * visible texts and draws its window into a PNG.
 */
package com.zennerix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norrolor.AgmoUser;
import com.norrolor.Utils;
import com.zennerix.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the launcher's part for the start command: launches SplashScreenActivity with the MAIN/LAUNCHER intent,
 * lets the splash delay pass, follows the activity the app starts, then prints that activity, the texts it shows,
 * and writes a PNG screenshot of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowPlayServices.class)
public class LaunchRun {

    @Test
    public void launch() throws Exception {
        // Gives the app a device ID, as a real device has.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "start-device-1");
        // Empty by default; the app then starts signed out and no account is made.
        String email = System.getProperty("start.user", "");
        if (email.length() > 0) {
            // registers the account on the server, then stores the signed-in user as the app's sign-in does
            post("/Api/Account/Register", "{\"Email\":\"" + email + "\",\"Password\":\"secret1\",\"Role\":2,"
                    + "\"UserProfile\":{\"Name\":\"" + email.replaceAll("@.*", "") + "\",\"Gender\":1,"
                    + "\"Birthday\":\"1990-01-01T00:00:00\",\"CountryId\":\"1\",\"StateId\":\"101\"}}");
            String json = post("/Api/Account/LoginEmail", "{\"Email\":\"" + email + "\",\"Password\":\"secret1\"}");
            AgmoUser.getInstance(RuntimeEnvironment.getApplication()).setUser(Utils.getGson().fromJson(json, User.class));
            System.out.println("Signed in as " + email + " (password secret1)");
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup().get();
        // 2100 ms of looper time covers the splash screen's delay, after which it has started the
        // next activity.
        shadowOf(Looper.getMainLooper()).idleFor(2100, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        // When the splash screen started nothing, its own screen is the one reported and drawn.
        Activity shown = next == null ? splash : Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        // About three real seconds in which each pass runs 100 ms of looper time and sleeps 50 ms,
        // so up to 60 passes advance the looper by up to about six seconds while server answers
        // arrive.
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        System.out.println("Activity: " + shown.getClass().getName());
        View root = shown.getWindow().getDecorView();
        printTexts(root);
        // Bitmap.createBitmap rejects a zero width or height, so a window that was never laid out
        // still gives a 1×1 image.
        int width = Math.max(root.getWidth(), 1);
        int height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Defaults to target/start.png relative to the working directory; the folder must already
        // exist for the stream to open.
        File shot = new File(System.getProperty("start.shot", "target/start.png"));
        FileOutputStream out = new FileOutputStream(shot);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + shot.getAbsolutePath());
    }

    private static String post(String path, String body) throws Exception {
        // Reads the server from api.base, which StartApp sets before this test runs; any answer
        // but 200 throws with the path and code.
        HttpURLConnection conn = (HttpURLConnection) new URL(System.getProperty("api.base") + path).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        OutputStream out = conn.getOutputStream();
        out.write(body.getBytes("UTF-8"));
        out.close();
        if (conn.getResponseCode() != 200) {
            throw new IllegalStateException(path + " -> " + conn.getResponseCode());
        }
        // The \A delimiter makes the whole answer one token; an empty answer returns the empty
        // string.
        Scanner in = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A");
        return in.hasNext() ? in.next() : "";
    }

    private static void printTexts(View view) {
        // Invisible and gone views are skipped together with all their children, and empty
        // TextViews print nothing.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
