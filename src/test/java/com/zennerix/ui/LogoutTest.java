/*
 * Signs in, launches to MainActivity, taps the drawer's logout row and follows the splash screen
 * it starts. It waits until the server holds no tokens for the account, then checks that the app
 * dropped its own token. Both the splash screen's next step and a fresh launch must open
 * WelcomeActivity.
 */
package com.zennerix.ui;

import android.app.Activity;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norrolor.AgmoUser;
import com.norrolor.PrefUtil;
import com.zennerix.AppTestBase;
import com.zennerix.R;
import com.zennerix.SplashScreenActivity;
import com.zennerix.ui.loginregister.WelcomeActivity;

import org.junit.Test;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Log out from the drawer; the server ends the token and the next launch lands on the welcome screen. */
public class LogoutTest extends AppTestBase {

    /**
     * The token count the server's store holds for that email; -1 when no such user exists.
     */
    private static int tokensOf(String email) {
        for (JsonElement u : server.store().snapshot().getAsJsonArray("Users")) {
            JsonObject o = u.getAsJsonObject();
            if (email.equals(o.get("UserName").getAsString())) {
                return o.get("Tokens").getAsInt();
            }
        }
        return -1;
    }

    @Test
    public void logoutFromDrawerEndsTokenAndNextLaunchShowsWelcome() throws Exception {
        PrefUtil.setWtFlag(app, true);
        signedIn("olga@example.com", "Olga");
        MainActivity main = (MainActivity) launchApp();
        ListView drawer = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // Row 7 is logout; the built row view is passed as the clicked view, with its position as
        // the ID.
        drawer.performItemClick(drawer.getAdapter().getView(7, null, drawer), 7, 7);
        // The main screen finishes right away on the click, without waiting for any server answer.
        assertTrue(main.isFinishing());
        Activity splash = next(main);
        assertTrue(splash instanceof SplashScreenActivity);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return tokensOf("olga@example.com") == 0;
            }
        });
        assertFalse(AgmoUser.getInstance(app).hasAccessToken());
        // Runs the new splash screen past its delay; with no token left it goes to the welcome
        // screen.
        idle(2100);
        assertTrue(next(splash) instanceof WelcomeActivity);
        assertTrue(launchApp() instanceof WelcomeActivity);
    }
}
