/*
 * Builds share intents that all carry the same invite text, the app's store address derived from
 * the package name, and launches every one of them through a helper that tolerates a missing
 * handler. Twitter uses a web compose address, e-mail and SMS use SENDTO with their schemes, and
 * links go through the system chooser. hasPermission separately reads the granted permissions from
 * a SimpleFacebook access token.
 */
package com.norrolor;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.sromku.simple.fb.SimpleFacebook;

/**
 * Share intents (Twitter, e-mail, SMS, the system share sheet) and a Facebook permission check.
 */
public class SocialUtil {

    /**
     * The app's store page, shared when inviting others to the app.
     */
    public static String getShareUrl(Context context) {
        return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }

    private static String getShareText(Context context) {
        return "Check out this app: " + getShareUrl(context);
    }

    /**
     * True when the current Facebook session has been granted permission (e.g.
     * "publish_actions"). A missing session gives false.
     */
    public static boolean hasPermission(SimpleFacebook simpleFacebook, String permission) {
        if (simpleFacebook == null || permission == null) {
            return false;
        }
        AccessToken accessToken = simpleFacebook.getAccessToken();
        // Either the token or its permission set can be null, for example before sign-in, and
        // either case gives false instead of throwing.
        return accessToken != null && accessToken.getPermissions() != null
                && accessToken.getPermissions().contains(permission);
    }

    /**
     * Opens Twitter's compose page with the share text, in the Twitter app or the browser.
     */
    public static void shareOnTwitter(Context context) {
        // Uri.encode escapes the spaces, colons and slashes in the share text, so the whole text
        // stays one query value.
        Uri uri = Uri.parse("https://twitter.com/intent/tweet?text=" + Uri.encode(getShareText(context)));
        start(context, new Intent(Intent.ACTION_VIEW, uri));
    }

    public static void shareByEmail(Context context) {
        // SENDTO with an empty mailto address limits the handlers to e-mail apps and leaves the
        // recipient for the user to fill in.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
        intent.putExtra(Intent.EXTRA_SUBJECT, "Check out this app");
        intent.putExtra(Intent.EXTRA_TEXT, getShareText(context));
        start(context, intent);
    }

    public static void shareBySms(Context context) {
        // smsto with no number opens a blank SMS composer; sms_body is the extra that messaging
        // apps read to prefill the text.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
        intent.putExtra("sms_body", getShareText(context));
        start(context, intent);
    }

    /**
     * Offers url through the system share sheet. An empty url does nothing.
     */
    public static void shareLink(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, url);
        // The chooser always shows the picker, even when the user has set a default app for plain
        // text.
        start(context, Intent.createChooser(intent, "Share via"));
    }

    /**
     * Shares a post's web address through the system share sheet.
     */
    public static void shareWebsiteLink(Context context, String url) {
        shareLink(context, url);
    }

    /**
     * Starts the intent, adding NEW_TASK for a non-Activity context. Nothing happens when no app
     * can handle it.
     */
    private static void start(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            // Starting an activity from a non-Activity context, such as the application context,
            // requires NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no app matches, the stack trace is only logged and callers get no signal.
            e.printStackTrace();
        }
    }
}
