/*
 * Drives a first launch end to end: the walkthrough opens first and its submit button closes it,
 * then a second launch lands on WelcomeActivity with all three sign-in buttons visible and a logo
 * pixel that differs from the green.
 */
package com.zennerix.ui;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.zennerix.AppTestBase;
import com.zennerix.R;
import com.zennerix.ui.loginregister.WelcomeActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The start job: a new user sees the walkthrough once, then the welcome screen with its sign-in buttons. */
public class StartTest extends AppTestBase {

    @Test
    public void newUserSeesWalkthroughThenWelcome() throws Exception {
        Activity first = launchApp();
        assertTrue(first instanceof WalkthruActivity);
        assertTrue(shows(first, "Skip"));

        first.findViewById(R.id.submit).performClick();
        assertTrue(first.isFinishing());
        // The second launch, not the finished walkthrough, is what has to open WelcomeActivity,
        // which is why launchApp is called again here.
        Activity welcome = launchApp();
        assertTrue(welcome instanceof WelcomeActivity);
        // The buttons are checked only after idle(3000) lets the welcome screen's timed work run.
        idle(3000);
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.sign_in).getVisibility());
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.sign_up).getVisibility());
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.fb_sign_in).getVisibility());
        // the logo stands out on the screen's green
        assertTrue(((BitmapDrawable) ((ImageView) welcome.findViewById(R.id.image)).getDrawable()).getBitmap().getPixel(24, 24)
                != welcome.getResources().getColor(R.color.pollbook_green));
    }
}
