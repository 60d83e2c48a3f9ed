package com.zennerix;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.norrolor.AgmoUser;
import com.norrolor.PrefUtil;
import com.norrolor.gcm.GcmRegistrar;
import com.flurry.android.FlurryAgent;
import com.zennerix.job.GetMyRewardsJob;
import com.zennerix.services.CountryListService;
import com.zennerix.ui.MainActivity;
import com.zennerix.ui.WalkthruActivity;
import com.zennerix.ui.loginregister.WelcomeActivity;
import com.zennerix.ui.wall.HappeningDetailActivity;

/**
 * Shows the splash for 2 seconds, then routes signed-in users to a deep-linked post or
 * MainActivity. Other users go to WelcomeActivity if the walkthrough flag is set, otherwise to
 * WalkthruActivity.
 */
public class SplashScreenActivity extends Activity {

    @Override
    protected void onStart() {
        super.onStart();
        // This session is ended in onStop.
        FlurryAgent.onStartSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    // Display time, in milliseconds
    private final int splashDelayMillis = 2000;

    protected Handler handler;
    protected Bundle extras = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs on every creation of this activity, including recreation.
        GcmRegistrar.register(this, getString(R.string.project_id));

        // Request country list from the server right away so that it can
        // be ready to use
        CountryListService.requestCountryList(getApplicationContext());

        setContentView(R.layout.splashscreen);

        //refresh request related values to be send with each request
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sp.edit();
        // String.valueOf of an int is never empty, so the three keys are removed on every launch.
        if (!TextUtils.isEmpty(String.valueOf(sp.getInt("limit_gems", 0))) || !TextUtils.isEmpty(String.valueOf(sp.getInt("limit_coins", 0))) || !TextUtils.isEmpty(String.valueOf(sp.getInt("reward", 0)))) {
            editor.remove("limit_gems");
            editor.remove("limit_coins");
            editor.remove("reward");
            editor.apply();
        }

        // Initialize the handler which will be used to control the workflow
        handler = new Handler();

        // Get the extras coming with the launch intent (if any)
        extras = getIntent().getExtras();

        //get rewards
        if (AgmoUser.getInstance(this).hasAccessToken()) {
            // Only users with an access token get their rewards fetched; the fetch runs in the
            // background.
            MyApplication.getInstance().jobManager.addJobInBackground(new GetMyRewardsJob());
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Schedule the launch script after delay
        if (handler != null) {
            // Posted here and removed in onPause, so leaving early never launches the next screen,
            // and coming back restarts the full 2 seconds.
            handler.postDelayed(launchNextRunnable, splashDelayMillis);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Remove the callback if paused before the delay has elapsed
        if (handler != null) {
            handler.removeCallbacks(launchNextRunnable);
        }
    }

    private final Runnable launchNextRunnable = new Runnable() {
        @Override
        public void run() {
            // Decide on the next landing point depending on whether the user is signed in
            Intent next = null;

            boolean allowTransition = false;
            if (AgmoUser.getInstance(SplashScreenActivity.this).hasAccessToken()) {
                allowTransition = true;

                if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
                    Uri data = getIntent().getData();
                    if (data != null) {
                        //open post
                        String postId = data.getQueryParameter("postid");
                        if (!TextUtils.isEmpty(postId)) {
                            // Non-digits are stripped, so "12a3" becomes "123".
                            postId = postId.replaceAll("[^0-9]", "");
                            next = new Intent(SplashScreenActivity.this, HappeningDetailActivity.class);
                            next.putExtra("post_id", postId);
                        } else if (data.getPathSegments().size() > 1 && data.getPathSegments().get(1) != null) {
                            postId = data.getPathSegments().get(1);
                            next = new Intent(SplashScreenActivity.this, HappeningDetailActivity.class);
                            next.putExtra("post_id", postId);
                        } else if (!data.toString().isEmpty()) {
                            postId = data.toString().replace("pollbook://?postId=", "");
                            if (!TextUtils.isEmpty(postId)) {
                                next = new Intent(SplashScreenActivity.this, HappeningDetailActivity.class);
                                next.putExtra("post_id", postId);
                            }
                        }
                    }
                }
                if (next == null) {
                    next = new Intent(SplashScreenActivity.this, MainActivity.class);
                    // Launch extras are forwarded only to MainActivity, not to the post screen.
                    if (extras != null) {
                        next.putExtras(extras);
                    }
                }
            } else if (PrefUtil.isWtFlag(SplashScreenActivity.this)) {
                next = new Intent(SplashScreenActivity.this, WelcomeActivity.class);
            } else {
                next = new Intent(SplashScreenActivity.this, WalkthruActivity.class);
            }

            // Start the next activity, passing the launch extras (if any)
            startActivity(next);

            // Close this (splash) activity
            finish();

            // allowTransition is true only for signed-in users, so only the welcome and
            // walkthrough paths skip the animation.
            if (!allowTransition) {
                // Make the transition smooth so we don't have any blinking during transition to next
                overridePendingTransition(0, 0);
            }

        }
    };
}
