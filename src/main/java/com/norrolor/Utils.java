/*
 * Static helpers used across the app's screens: resolving content URIs to file paths, deciding a
 * post's layout, building styled text (tagged user names, inline mentions, reward amounts with
 * icons), showing toasts and tooltips, loading images into views, and parsing reward JSON. The
 * methods are independent except where one calls another: getRealPathFromUri goes through
 * queryDataColumn, and showRewardToasts and showRewardNotification both go through
 * showEarnedToast, which uses appendRewardSpan. Shared state is limited to two lazily built static
 * caches, the mention span style and the Gson instance, plus three integer flags in the default
 * SharedPreferences that keep reward-limit toasts from repeating.
 */
package com.norrolor;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.linkedin.android.spyglass.mentions.MentionSpanConfig;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zennerix.R;
import com.zennerix.model.ActionReward;
import com.zennerix.model.Choice;
import com.zennerix.model.MyRewards;
import com.zennerix.model.Post;
import com.zennerix.model.RewardNotification;
import com.zennerix.model.SimpleUser;
import com.zennerix.ui.profile.ProfileActivity;
import com.zennerix.ui.profile.ProfileFollowAdapter;
import com.zennerix.util.TagSpan;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    /**
     * Maps a document, content or file URI to a filesystem path, or returns null when the URI form
     * is not handled. Example: an external-storage document id "primary:DCIM/a.jpg" becomes the
     * external storage directory plus "/DCIM/a.jpg". A non-primary external-storage id passes
     * through the if-chain without a return and ends at the final null.
     */
    @TargetApi(19)
    public static String getRealPathFromUri(final Context context, final Uri uri) {
        boolean isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
        
        // DocumentProvider
        if (isKitKat && DocumentsContract.isDocumentUri(context, uri)) {
            // ExternalStorageProvider
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                final String docId = DocumentsContract.getDocumentId(uri);
                // The document id has the form "type:rest", so split[0] is the volume or media
                // type and split[1] the path or row id.
                final String[] split = docId.split(":");
                final String type = split[0];
                
                if ("primary".equalsIgnoreCase(type)) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            }
            // DownloadsProvider
            else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                final String id = DocumentsContract.getDocumentId(uri);
                // The downloads document id is parsed as a long and appended to the public
                // downloads URI, which is then queried for its data column.
                final Uri contentUri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                
                return queryDataColumn(context, contentUri, null, null);
            }
            // MediaProvider
            else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                Uri contentUri = null;
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                final String type = split[0];

                if ("image".equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                }
                else if ("video".equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                }
                else if ("audio".equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                
                // Media types other than image, video or audio have no table to query.
                if (contentUri == null) {
                    return null;
                }

                // The part after the colon is the row _id inside the chosen media table.
                return queryDataColumn(context, contentUri, "_id=?", new String[] { split[1] });
            }
        }
        // MediaStore (and general)
        else if ("content".equalsIgnoreCase(uri.getScheme())) {
            // Content URIs that are not document URIs, or any URI before KitKat, are queried
            // directly.
            return queryDataColumn(context, uri, null, null);
        }
        // File
        else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }

        return null;
    }

    /**
     * Reads the "_data" column of the first matching row. Returns null when the resolver gives no
     * cursor or the result has no rows. The cursor is closed in finally on every path, including
     * when getColumnIndexOrThrow throws because the column is absent.
     */
    private static String queryDataColumn(final Context context, final Uri uri, final String selection, final String[] selectionArgs) {
        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = { column };
        
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor == null) {
                return null;
            }
            
            if (!cursor.moveToFirst()) {
                return null;
            }
            
            return cursor.getString(cursor.getColumnIndexOrThrow(column));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * True only when an active network exists and reports itself both available and connected;
     * with no active network the first check short-circuits the rest.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connMgrConnectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return (connMgrConnectivityManager.getActiveNetworkInfo() != null
                && connMgrConnectivityManager.getActiveNetworkInfo().isAvailable() && connMgrConnectivityManager
                .getActiveNetworkInfo().isConnected());
    }

    /**
     * A positive stored layout code always wins. Otherwise only the first choice is inspected:
     * tagged users give USER, then photos give PHOTO, and anything else, including no choices at
     * all, gives TEXT.
     */
    public static AgmoEnum.PostLayout resolvePostLayout(Post post) {
        final AgmoEnum.PostLayout postLayout;
        if (post.getPostLayout() > 0) {
            postLayout = AgmoEnum.PostLayout.fromCode(post.getPostLayout());
        } else {
            final List<Choice> choices = post.getChoices();
            if (choices.isEmpty()) {
                postLayout = AgmoEnum.PostLayout.TEXT;
            } else {
                Choice choice = choices.get(0);
                if (!choice.getTagUsers().isEmpty()) {
                    postLayout = AgmoEnum.PostLayout.USER;
                } else if (!choice.getPhotos().isEmpty()) {
                    postLayout = AgmoEnum.PostLayout.PHOTO;
                } else {
                    postLayout = AgmoEnum.PostLayout.TEXT;
                }
            }
        }

        return postLayout;
    }

    /**
     * Does nothing if either argument is null; the window token of the given view identifies which
     * window's keyboard is dismissed.
     */
    public static void hideKeyboard(Context context, View view) {
        if (context != null && view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow((view).getWindowToken(), 0);
        }
    }

    public static void showKeyboard(Context context, View view) {
        if (context != null && view != null) {
            // Focus is requested first so the input method has a focused view to attach to.
            view.requestFocus();
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Appends "with ..." to the builder and returns the same builder. Zero users append nothing.
     * One or two users are listed as tagged names, e.g. "with Ann and Bob". Three or more collapse
     * to the first name plus a count, e.g. 3 users give "with Ann and 2 others".
     */
    public static SpannableStringBuilder appendUserNames(final Context context, final List<SimpleUser> users, SpannableStringBuilder textBuilder) {
        int length = users.size();

        if (length > 0) {
            textBuilder.append("with ");
        }

        if (length < 3) {
            for (int i = 0; i < length; ++i) {
                SimpleUser user = users.get(i);
                int start = textBuilder.length();
                textBuilder.append(user.getName());
                int end = textBuilder.length();
                // Each name gets a TagSpan over exactly its own characters; the " and " separator
                // is appended only between names, never after the last.
                textBuilder.setSpan(new TagSpan(user), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                if (i < length - 1) {
                    textBuilder.append(" and ");
                }
            }
        } else {
            final SimpleUser firstUser = users.get(0);
            int start = textBuilder.length();
            textBuilder.append(firstUser.getName());
            int end = textBuilder.length();
            
            // The first name opens that user's profile when tapped, and underline is turned off in
            // the draw state.
            textBuilder.setSpan(new ClickableSpan() {

                @Override
                public void onClick(View widget) {
                    ProfileActivity.start(context, firstUser);
                }
                
                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(context.getResources().getColor(R.color.grey_f8));
                    ds.setUnderlineText(false);
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            textBuilder.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.pollbook_green)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            textBuilder.append(" and ");

            start = textBuilder.length();
            // The count is size minus one because the first user is already named.
            textBuilder.append(String.format("%s others", length -1));
            end = textBuilder.length();

            textBuilder.setSpan(new ClickableSpan() {

                @Override
                public void onClick(View widget) {
                    // Tapping "others" lists every user, including the first, in a dialog; picking
                    // a row opens that user's profile.
                    final ProfileFollowAdapter adapter = new ProfileFollowAdapter(widget.getContext(), new ArrayList<SimpleUser>());
                    adapter.addAll(users);

                    new AlertDialog.Builder(widget.getContext())
                    .setNeutralButton(android.R.string.ok, null)
                    .setAdapter(adapter, new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SimpleUser item = adapter.getItem(which);
                            ProfileActivity.start(context, item);
                        }
                    }).show();
                }
                
                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(context.getResources().getColor(R.color.grey_f8));
                    ds.setUnderlineText(false);
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            textBuilder.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.pollbook_green)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return textBuilder;
    }

    public static String extractFirstUrl(String text) {
        for (String token : text.split("\\s")) {
            try {
                new URL(token);
                if (URLUtil.isHttpUrl(token)) {
                    return token;
                }

                if (URLUtil.isHttpsUrl(token)) {
                    return token;
                }
            } catch (MalformedURLException ex) {
            }
        }

        return null;
    }
    
    /**
     * Offers device account names that look like email addresses. The HashSet removes duplicates
     * across account types, so the adapter order is not that of getAccounts.
     */
    public static ArrayAdapter<String> createEmailAdapter(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccounts();

        Set<String> emailSet = new HashSet<String>();
        for (Account account : accounts) {
            if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                emailSet.add(account.name);
            }
        }

        String[] emails = emailSet.toArray(new String[emailSet.size()]);

        return new ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line, emails);
    }

    /**
     * Takes only the first tagged user of each choice. Choices with a null or empty tag list add
     * nothing, so the result can be shorter than the choices list.
     */
    public static List<SimpleUser> collectTagUsers(List<Choice> choices) {
        List<SimpleUser> users = new ArrayList<SimpleUser>(choices.size());
        for (Choice choice : choices) {
            List<SimpleUser> tagUsers = choice.getTagUsers();
            if (tagUsers != null && !tagUsers.isEmpty()) {
                users.add(tagUsers.get(0));
            }
        }

        return users;
    }

    /**
     * Shows the message as a short toast next to the view and returns true, or returns false
     * without showing anything when the message is empty.
     */
    public static boolean showTooltip(View view, CharSequence message) {
        if (!TextUtils.isEmpty(message)) {
            int[] screenPos = new int[2];
            Rect displayFrame = new Rect();
            view.getLocationOnScreen(screenPos);
            view.getWindowVisibleDisplayFrame(displayFrame);

            final Context context = view.getContext();
            final int width = view.getWidth();
            final int height = view.getHeight();
            // With CENTER_HORIZONTAL the x offset is measured from the screen centre. Example: a
            // view at x=100 with width 200 has its centre at 200, and on a 1080px screen the
            // offset is 200-540=-340.
            final int midy = screenPos[0] + width / 2;
            final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;

            // A fixed 48dp band, e.g. 96px at density 2, used both as the threshold near the top
            // edge and as the gap when placing the toast above the view.
            int statusBarHeight = (int) (48 * context.getResources().getDisplayMetrics().density);

            Toast cheatSheet = Toast.makeText(context, message, Toast.LENGTH_SHORT);
            // A view whose top lies inside that band has no room above it, so the toast goes below
            // the view instead.
            boolean showBelow = screenPos[1] < statusBarHeight;
            if (showBelow) {
                // Show below
                // Offsets are after decorations (e.g. status bar) are factored in
                cheatSheet.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, midy - screenWidth / 2, screenPos[1] - displayFrame.top + height);
            } else {
                // Show above
                // Offsets are after decorations (e.g. status bar) are factored in
                cheatSheet.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, midy - screenWidth / 2, screenPos[1] - displayFrame.top
                        - statusBarHeight);
            }

            cheatSheet.show();
            return true;
        }

        return false;
    }

    public static int getPaddingSizePx(Context context) {
        // Converts 16dp to whole pixels, e.g. 48px at density 3.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics()));
    }

    /**
     * The view tag records which URL was last requested, so rebinding the same URL skips a reload.
     * An empty URL shows the placeholder and clears the tag, so the next non-empty URL always
     * loads.
     */
    public static void setImageWithPlaceholder(final ImageView imageView, @Nullable String url, @DrawableRes int placeholderResId) {
        if (TextUtils.isEmpty(url)) {
            imageView.setImageDrawable(ContextCompat.getDrawable(imageView.getContext(), placeholderResId));
            imageView.setTag(null);
        } else {
            final String oldTag = (String) imageView.getTag();
            if (oldTag == null || !oldTag.equals(url)) {
                ImageLoader.getInstance().displayImage(url, imageView);
                imageView.setTag(url);
            }
        }
    }

    /**
     * Cached mention style, built from the colours resolved through the first context passed to
     * buildMentionSpans and reused on later calls.
     */
    private static MentionSpanConfig mentionConfig;
    /**
     * Replaces each "@[[id:x:Name]]" in the message with just Name and puts a TagSpan on it.
     * Example: "Hi @[[12:u:Ann]] ok" becomes "Hi Ann ok" with the span on "Ann". Markers whose
     * inner text has fewer than three colon-separated fields are left as written, and an opener
     * with no closing "]]" ends the scan.
     */
    public static Spannable buildMentionSpans(Context context, String message) {
        SpannableStringBuilder spannable = new SpannableStringBuilder(message);

        final String pn_tag_user = "@[[";
        final String pn_tag_close = "]]";
        final int pn_tag_delete = pn_tag_user.length() + pn_tag_close.length();

        // Indices are found in the unchanged message, and offset counts the characters already
        // removed from the builder so that those indices can be shifted into it.
        int offset = 0;
        int lastIndex = -1;
        while((lastIndex = message.indexOf(pn_tag_user, lastIndex)) != -1) {
            int endIndex = message.indexOf(pn_tag_close, lastIndex + pn_tag_user.length());
            if (endIndex == -1) {
                break;
            }
            final String tagUser = message.substring(lastIndex + pn_tag_user.length(), endIndex);
            // The limit of 3 keeps any colons inside the display name as part of the third field.
            final String[] tagUserData = tagUser.split(":", 3);
            if (tagUserData.length < 3) {
                // not a user tag, leave the text as it is
                lastIndex = endIndex;
                continue;
            }
            // both leading fields plus their two ':' separators
            int idLength = tagUserData[0].length() + tagUserData[1].length() + 2;
            int start = lastIndex - offset;
            int delTag1Len = pn_tag_user.length() + idLength;
            // Trace for the example: start=3 and idLength=2+1+2=5, so this removes 3+5=8
            // characters, "@[[12:u:", leaving "Hi Ann]] ok".
            spannable.delete(start, start + delTag1Len);
            int delTag2Len = pn_tag_close.length();
            // The closing marker moved left by the opener and id just deleted: 14-0-3-5=6, so "]]"
            // at 6..8 is removed. Offset then grows by 5+5=10, the total removed for this tag.
            int delTag2Start = endIndex - offset - pn_tag_user.length() - idLength;
            spannable.delete(delTag2Start, delTag2Start + delTag2Len);
            offset = offset + idLength + pn_tag_delete;

            int end = start + tagUserData[2].length();
            SimpleUser user = new SimpleUser();
            user.setUserId(tagUserData[0]);
            user.setName(tagUserData[2]);

            if (mentionConfig == null) {
                // Here we specify custom colors for the MentionSpanConfig.
                mentionConfig = new MentionSpanConfig.Builder()
                        .setMentionTextColor(ContextCompat.getColor(context, R.color.custom_normal_mention_text))
                        .setMentionTextBackgroundColor(ContextCompat.getColor(context, R.color.custom_normal_mention_text_background))
                        .setSelectedMentionTextColor(ContextCompat.getColor(context, R.color.custom_selected_mention_text))
                        .setSelectedMentionTextBackgroundColor(ContextCompat.getColor(context, R.color.custom_selected_mention_text_background))
                        .build();
            }
            TagSpan tagSpan = new TagSpan(user, mentionConfig);
            spannable.setSpan(tagSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // continue searching after the closing tag
            lastIndex = endIndex;
        }

        return spannable;
    }
    
    /**
     * Does nothing when the target view is already visible. Animations start before the visibility
     * swap so the hidden view fades out instead of disappearing at once.
     */
    public static void crossFadeViews(View showThis, View hideThis) {
        if (showThis.getVisibility() != View.VISIBLE) {
            Context context = showThis.getContext();
            hideThis.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
            showThis.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));

            hideThis.setVisibility(View.GONE);
            showThis.setVisibility(View.VISIBLE);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public static void showRewardToasts(final Context context, @Nullable MyRewards myRewards) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor edit = sharedPreferences.edit();

        // The "reward" flag in default preferences, 0 when unset, marks whether the general
        // daily-limit toast has already been shown.
        int rewardIndicator = !TextUtils.isEmpty(String.valueOf(sharedPreferences.getInt("reward", 0)))?sharedPreferences.getInt("reward", 0):0;

        // Only status 1 and status 3 produce toasts; a null reward object or any other status does
        // nothing.
        if (myRewards != null) {
            if (myRewards.getRewardStatus() == 1) {
                final SharedPreferences limitGems_sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                final SharedPreferences.Editor limitGems_edit = limitGems_sharedPreferences.edit();

                // The gem-limit toast fires only while "limit_gems" is 0 and today's gems have
                // reached the limit; it then stores 1, so while the flag stays 1 the toast is not
                // repeated.
                if (!TextUtils.isEmpty(String.valueOf(limitGems_sharedPreferences.getInt("limit_gems", 0))) &&
                    limitGems_sharedPreferences.getInt("limit_gems", 0) == 0 && myRewards.getCurrentDayGems() >= myRewards.getGemDailyLimit()) {
                    // Toasts must be shown from the main thread, so calls from other threads post
                    // the toast to the main looper.
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        Toast.makeText(context, "Daily limit for gem is reached", Toast.LENGTH_SHORT).show();
                    } else {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "Daily limit for gem is reached", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    limitGems_edit.putInt("limit_gems", 1);
                    limitGems_edit.apply();
                }
                final SharedPreferences limitCoins_sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                final SharedPreferences.Editor limitCoins_edit = limitCoins_sharedPreferences.edit();

                // Same one-time pattern for coins, tracked by its own "limit_coins" flag
                // independent of the gem flag.
                if (!TextUtils.isEmpty(String.valueOf(limitCoins_sharedPreferences.getInt("limit_coins", 0))) &&
                    limitCoins_sharedPreferences.getInt("limit_coins", 0) == 0 && myRewards.getCurrentDayCoins() >= myRewards.getCoinDailyLimit()) {
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        Toast.makeText(context, "Daily limit for coin is reached", Toast.LENGTH_SHORT).show();
                    } else {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "Daily limit for coin is reached", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    limitCoins_edit.putInt("limit_coins", 1);
                    limitCoins_edit.apply();
                }

                // After any limit toasts, the coins and gems earned by this action are shown in a
                // separate toast.
                ActionReward actionReward = myRewards.getActionReward();
                if (actionReward != null) {
                    showEarnedToast(context, actionReward.getCoinsCount(), actionReward.getGemsCount());
                }
            } else if (myRewards.getRewardStatus() == 3) {
                if (rewardIndicator == 0) {
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        Toast.makeText(context, "Daily limit has reached", Toast.LENGTH_SHORT).show();
                    } else {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "Daily limit has reached", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    edit.putInt("reward", 1);
                    edit.apply();
                }
            }
        }
    }

    /**
     * A null notification is ignored; otherwise its coin and gem counts go to the shared earned
     * toast.
     */
    public static void showRewardNotification(Context context, @Nullable RewardNotification notification) {
        if (notification != null) {
            showEarnedToast(context, notification.getCoins(), notification.getGems());
        }
    }

    /**
     * Builds text like "Earned\t5 [coin] 3 [gem] " and shows it as a toast. Nothing happens with a
     * null context or when neither count is positive, and a zero count leaves out that segment.
     */
    private static void showEarnedToast(@Nullable final Context context, int coins, int gems) {
        if (context != null && (coins > 0 || gems > 0)) {
            final SpannableStringBuilder builder = new SpannableStringBuilder();
            final String earned = "Earned\t";
            builder.append(earned);

            getPaddingSizePx(context);
            if (coins > 0) {
                Drawable drawable = ContextCompat.getDrawable(context, R.drawable.coin_icon);
                // Bounds are 4px smaller than the intrinsic size in each dimension, which sets the
                // size the ImageSpan draws.
                drawable.setBounds(0, 0, (drawable.getIntrinsicWidth()-4), (drawable.getIntrinsicHeight()-4));
                appendRewardSpan(builder, coins, ContextCompat.getColor(context, R.color.coin_yellow), drawable);
            }

            if (gems > 0) {
                Drawable drawable = ContextCompat.getDrawable(context, R.drawable.gem_icon);
                drawable.setBounds(0, 0, (drawable.getIntrinsicWidth()-4), (drawable.getIntrinsicHeight()-4));
                appendRewardSpan(builder, gems, ContextCompat.getColor(context, R.color.gem_green), drawable);
            }

            if (Looper.myLooper() == Looper.getMainLooper()) {
                Toast.makeText(context, builder, Toast.LENGTH_SHORT).show();
            } else {
                // The builder is final so the posted Runnable can show the same text on the main
                // thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, builder, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    /**
     * For amount 5 this appends "5 " in the given colour, then a single space that the ImageSpan
     * draws as the icon, then a trailing space. Non-positive amounts append nothing.
     */
    public static void appendRewardSpan(SpannableStringBuilder builder, int amount, int textColor, Drawable drawable) {
        if (amount > 0) {
            int start = builder.length();
            builder.append(String.valueOf(amount)).append(" ");
            builder.setSpan(new ForegroundColorSpan(textColor), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            start = builder.length();
            builder.append(" ").setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), start, builder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            builder.append(" ");
        }
    }
    
    private static final int[] actionBarSizeAttrs = {
        R.attr.actionBarSize
    };
    
    /**
     * A null item is ignored; the title and icon always change together so they cannot disagree.
     */
    public static void updateAnonymousMenuItem(MenuItem anonymousItem, boolean isAnonymous) {
        if (anonymousItem != null) {
            final String title;
            final int icon;
            if (isAnonymous) {
                title = "Anonymous Mode is On";
                icon = R.drawable.anonymous_on;
            } else {
                title = "Anonymous Mode is Off";
                icon = R.drawable.anonymous_off;
            }
            anonymousItem.setIcon(icon);
            anonymousItem.setTitle(title);
        }
    }

    private static Gson gson;
    /**
     * Built on the first call with a DateTime type adapter and reused afterwards.
     */
    public static Gson getGson() {
        if (gson == null) {
            gson = new GsonBuilder()
            .registerTypeAdapter(DateTime.class, new DateTimeConverter())
            .create();
        }

        return gson;
    }

    public static void loadProfilePicture(ImageView profilePicture, String profilePictureUrl, boolean isAnonymous) {
        // Anonymous mode takes priority over any URL. Cancelling the pending load keeps an earlier
        // request for this view from later replacing the placeholder.
        if (isAnonymous) {
            ImageLoader.getInstance().cancelDisplayTask(profilePicture);
            profilePicture.setImageDrawable(ContextCompat.getDrawable(profilePicture.getContext(), R.drawable.anonymous_ph));
        } else if (TextUtils.isEmpty(profilePictureUrl)) {
            ImageLoader.getInstance().cancelDisplayTask(profilePicture);
            profilePicture.setImageDrawable(ContextCompat.getDrawable(profilePicture.getContext(), R.drawable.profilepic_ph));
        } else {
            ImageLoader.getInstance().displayImage(profilePictureUrl, profilePicture);
        }
    }

    @Nullable
    public static MyRewards parseRewards(Context context, String result) {
        MyRewards rewards = null;
        if (context != null && !TextUtils.isEmpty(result)) {
            try {
                String rewardStr = new JSONObject(result).optString("UserReward", null);
                if (rewardStr != null) {
                    rewards = MyRewards.fromJson(rewardStr);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return rewards;
    }
}
