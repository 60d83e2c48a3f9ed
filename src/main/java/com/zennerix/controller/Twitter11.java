/*
 * Runs a two-step OAuth 1.0a sign-in and posts statuses through twitter4j. TwitterLoginTask
 * fetches a request token off the UI thread and builds the authorization address.
 * showAuthorization loads that address in a WebView dialog, catches the redirect to CALLBACK_URL
 * and passes its verifier to AccessTokenTask, which exchanges it for an access token saved in
 * prefs. loginTwitter and requestToken carry state from step one to step two, so both must run in
 * order on the same instance. updateTwitterStatus later builds an authenticated client from the
 * saved token.
 */
package com.zennerix.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zennerix.R;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Twitter sign-in (OAuth 1.0a, the authorization page shown in a WebView dialog) and status
 * updates, through twitter4j. The access token is kept in prefs under "oauth_token" and
 * "oauth_token_secret". The service address comes from the system property "twitter.base".
 */
public class Twitter11 {

    public interface onLoginListener {
        void onLoginFailed(String message);
    }

    /**
     * The authorization page redirects here; the WebView catches it and never loads it.
     */
    private static final String CALLBACK_URL = "oauth://twitter11";

    /**
     * Set by getInstance on its first call; later calls reuse it.
     */
    public static Twitter11 instance;

    /**
     * The Activity that hosts the sign-in dialog, because the application context cannot show
     * dialogs.
     */
    public Activity activity;
    public onLoginListener loginListener;
    public SharedPreferences prefs;

    /**
     * The application context, used for resources and prefs; unlike activity, it is not tied to
     * any one screen.
     */
    private final Context context;
    /**
     * The client that obtained requestToken; AccessTokenTask completes the exchange with this same
     * client.
     */
    private Twitter loginTwitter;
    private RequestToken requestToken;

    public Twitter11(Context context) {
        this.context = context.getApplicationContext();
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
        // MODE_PRIVATE restricts the "twitter" prefs file to this app.
        prefs = this.context.getSharedPreferences("twitter", Context.MODE_PRIVATE);
    }

    /**
     * The shared instance, made on first use. A given Activity becomes the one that shows the
     * sign-in dialog.
     */
    public static Twitter11 getInstance(Context context) {
        if (instance == null) {
            instance = new Twitter11(context);
        } else if (context instanceof Activity) {
            // Each Activity passed in replaces the previous one, so the dialog appears over the
            // most recent screen.
            instance.activity = (Activity) context;
        }
        return instance;
    }

    private static String base() {
        // Removing a trailing slash means the paths appended below never produce a double slash.
        String base = System.getProperty("twitter.base", "https://api.twitter.com");
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }

    /**
     * A twitter4j client for the configured address, with this app's consumer key and, when
     * given, the user's access token.
     */
    private Twitter createTwitter(String token, String tokenSecret) {
        String base = base();
        // Every REST and OAuth endpoint is built from the same base, so changing twitter.base
        // moves the whole flow at once.
        ConfigurationBuilder builder = new ConfigurationBuilder()
                .setOAuthConsumerKey(context.getString(R.string.twitter_consumer_key))
                .setOAuthConsumerSecret(context.getString(R.string.twitter_consumer_secret))
                .setRestBaseURL(base + "/1.1/")
                .setOAuthRequestTokenURL(base + "/oauth/request_token")
                .setOAuthAuthorizationURL(base + "/oauth/authorize")
                .setOAuthAccessTokenURL(base + "/oauth/access_token")
                .setOAuthAuthenticationURL(base + "/oauth/authenticate")
                .setOAuth2TokenURL(base + "/oauth2/token")
                .setOAuth2InvalidateTokenURL(base + "/oauth2/invalidate_token");
        // Both parts are required; if either is missing, the client has no user token, as in step
        // one of sign-in.
        if (token != null && tokenSecret != null) {
            builder.setOAuthAccessToken(token).setOAuthAccessTokenSecret(tokenSecret);
        }
        return new TwitterFactory(builder.build()).getInstance();
    }

    private void loginFailed(String message) {
        if (loginListener != null) {
            // A null or empty message becomes a generic one, so the listener always receives text.
            loginListener.onLoginFailed(TextUtils.isEmpty(message) ? "Login failed" : message);
        }
    }

    /**
     * Shows the authorization page. When it redirects to CALLBACK_URL the verifier is exchanged for
     * the access token.
     */
    private void showAuthorization(String authorizationUrl) {
        // The dialog needs a live Activity; without one, sign-in ends as cancelled.
        if (activity == null || activity.isFinishing()) {
            loginFailed("Login cancelled");
            return;
        }
        WebView webView = new WebView(activity);
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(webView)
                .create();
        // Back or a tap outside cancels the dialog and is reported as a failed sign-in; dismiss on
        // the redirect path does not trigger this listener.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                loginFailed("Login cancelled");
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any other address, such as the sign-in form's own pages, loads normally in the
                // WebView.
                if (url == null || !url.startsWith(CALLBACK_URL)) {
                    return false;
                }
                // The redirect carries oauth_verifier as a query parameter; a denied request
                // arrives without it.
                dialog.dismiss();
                Uri uri = Uri.parse(url);
                String verifier = uri.getQueryParameter("oauth_verifier");
                if (TextUtils.isEmpty(verifier)) {
                    loginFailed("Authorization denied");
                } else {
                    // The exchange does network I/O, so it runs off the UI thread.
                    new AccessTokenTask().execute(verifier);
                }
                // Returning true keeps the WebView from trying to load the custom scheme.
                return true;
            }
        });
        webView.loadUrl(authorizationUrl);
        dialog.show();
    }

    /**
     * Step one of the sign-in: gets a request token, then shows the authorization page.
     */
    public class TwitterLoginTask extends AsyncTask<Void, Void, String> {

        private String errorMessage;

        @Override
        protected String doInBackground(Void... params) {
            try {
                // A client with no user token, which is what a request token is asked for with.
                loginTwitter = createTwitter(null, null);
                // CALLBACK_URL is sent as the oauth_callback, so the authorization page redirects
                // there when it is done.
                requestToken = loginTwitter.getOAuthRequestToken(CALLBACK_URL);
                // RequestToken.getAuthorizationURL reads twitter4j's global configuration, not
                // this client's address.
                return loginTwitter.getConfiguration().getOAuthAuthorizationURL() + "?oauth_token=" + requestToken.getToken();
            } catch (Exception e) {
                e.printStackTrace();
                // Stored for onPostExecute, which runs on the UI thread and reports it.
                errorMessage = e.getMessage();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String authorizationUrl) {
            // A null address means the try block failed.
            if (authorizationUrl == null) {
                loginFailed(errorMessage);
            } else {
                showAuthorization(authorizationUrl);
            }
        }
    }

    /**
     * Step two: exchanges the verifier for the access token and stores it.
     */
    private class AccessTokenTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            try {
                // params[0] is the verifier; loginTwitter and requestToken must still be the pair
                // from TwitterLoginTask.
                AccessToken accessToken = loginTwitter.getOAuthAccessToken(requestToken, params[0]);
                // commit writes synchronously, which is acceptable on this background thread.
                prefs.edit()
                        .putString("oauth_token", accessToken.getToken())
                        .putString("oauth_token_secret", accessToken.getTokenSecret())
                        .commit();
                // Null means success; success is not reported, because the listener only has a
                // failure method.
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return TextUtils.isEmpty(e.getMessage()) ? "Login failed" : e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String errorMessage) {
            if (errorMessage != null) {
                loginFailed(errorMessage);
            }
        }
    }

    /**
     * Posts the given text as the signed-in user's status. Without a stored token nothing is sent.
     */
    public class updateTwitterStatus extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            String token = prefs.getString("oauth_token", null);
            String tokenSecret = prefs.getString("oauth_token_secret", null);
            // Nothing is sent without both parts of the saved token or without text.
            if (token == null || tokenSecret == null || params.length == 0) {
                return null;
            }
            try {
                // Each post builds a new authenticated client; any error is only logged.
                createTwitter(token, tokenSecret).updateStatus(params[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
