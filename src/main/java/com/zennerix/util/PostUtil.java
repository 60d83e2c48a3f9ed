/*
 * Static helpers for poll posts. They decide whether a post is text-only, pull the first URL out
 * of text, fetch scraped link data synchronously, and work out which like counts and percentages
 * the current user may see. Visibility depends on the paid private-result feature, the post's own
 * private flag, whether the viewer owns the post and whether any choice is liked. -1 means hidden
 * and is shown as "?".
 */
package com.zennerix.util;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import com.norrolor.AgmoUser;
import com.norrolor.URLConst;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.ion.Ion;
import com.zennerix.model.Choice;
import com.zennerix.model.Post;
import com.zennerix.model.PurchaseFeature;
import com.zennerix.model.ScrapedData;
import com.zennerix.model.SimpleUser;
import com.zennerix.model.UserProfile;

import java.util.List;
import java.util.regex.Matcher;

public class PostUtil {

    public static boolean isTextOnlyPost(Post post) {
        // When a URL model exists, only its URL decides. Photos and video are checked only when
        // the model is null, so a post with an empty-URL model and photos counts as text-only.
        if (post.getPostedUrlModel() != null) {
            if (!TextUtils.isEmpty(post.getPostedUrlModel().getPostedUrl())) {
                return false;
            }
        } else if (!post.getPhotos().isEmpty() || !TextUtils.isEmpty(post.getVideoUrl()))
            return false;
        return true;
    }

    @Nullable
    public static String extractUrl(CharSequence text) {
        // Patterns.WEB_URL finds the first URL-like run in the text. The method returns null when
        // none matches.
        final Matcher matcher = Patterns.WEB_URL.matcher(text);
        if (matcher.find()) {
            return text.toString().substring(matcher.start(0), matcher.end(0));
        }

        return null;
    }

    @Nullable
    public static ScrapedData scrapeUrl(Context context, String urlStr) {
        ScrapedData scrapedData = null;
        try {
            Future<ScrapedData> scrapedDataFuture =
                    Ion.with(context)
                            .load(URLConst.getUrlDetailsUrl(urlStr))
                            .setHeader("Cache-Control", "no-cache")
                            .setLogging("AppLog", Log.DEBUG)
                            .as(ScrapedData.class);
            // Future.get blocks the calling thread until the response arrives. Any exception is
            // printed and null is returned.
            scrapedData = scrapedDataFuture.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return scrapedData;
    }

    public static String formatResultCount(Context context, Post post, Choice choice) {
        // "?" is the default, kept whenever the viewer may not see the count.
        String likeCountStr = "?";
        if (post.isHideResult()) {
            PurchaseFeature purchaseFeature = post.getPaidFeatures();
            if (purchaseFeature != null && purchaseFeature.isPrivateResult()) {
                if (isOwnPost(context, post)) {
                    int likes = getVisibleLikes(context, post, choice);
                    if (likes >= 0) {
                        likeCountStr = String.valueOf(likes);
                    }
                }
            } else if (hasLikedChoice(post)) {
                likeCountStr = String.valueOf(getVisibleLikes(context, post, choice));
            }
        } else {
            PurchaseFeature purchaseFeature = post.getPaidFeatures();
            if (purchaseFeature != null && purchaseFeature.isPrivateResult()) {
                if (isOwnPost(context, post)) {
                    int likes = getVisibleLikes(context, post, choice);
                    if (likes >= 0) {
                        likeCountStr = String.valueOf(likes);
                    }
                }
            } else {
                int likes = getVisibleLikes(context, post, choice);
                // A negative value from getVisibleLikes means hidden and maps back to "?".
                if (likes < 0) {
                    likeCountStr = "?";
                } else {
                    likeCountStr = String.valueOf(likes);
                }
            }
        }
        return likeCountStr;
    }

    private static int getVisibleLikes(Context context, Post post, Choice choice) {
        // Returns -1 for hidden. With the paid private-result feature, only the owner sees counts,
        // and only for a non-null choice. With a private post, any liked choice unlocks the count.
        // Otherwise the count is always returned.
        int likes = -1;

        if (post.getPaidFeatures() != null && post.getPaidFeatures().isPrivateResult()) {
            if (isOwnPost(context, post) && choice != null) {
                likes = choice.getLikesCount();
            }
        } else if (post.isPrivateResult()) {
            if (containsLikedChoice(post.getChoices())) {
                likes = choice.getLikesCount();
            }
        } else {
            likes = choice.getLikesCount();
        }

        return likes;
    }

    public static boolean containsLikedChoice(List<Choice> choices) {
        final int length =choices.size();
        for (int i = 0; i < length; i++) {
            Choice choice = choices.get(i);
            if (choice.isIsLiked()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns -1 when the count is hidden and 0 when this choice or the total has no likes.
     * Example: this choice has 3 likes and the choices total 8, so round(37.5) gives 38.
     */
    public static int getLikePercentage(Context context, Post post, Choice choice) {
        int likePercentage = -1;

        int visibleLikes = getVisibleLikes(context, post, choice);
        if (visibleLikes >= 0) {
            int likes = choice.getLikesCount();
            List<Choice> choices = post.getChoices();
            final int length = choices.size();
            int counter = 0;
            for (int i = 0; i < length; i++) {
                counter += choices.get(i).getLikesCount();
            }

            if (likes == 0 || counter == 0) {
                likePercentage = 0;
            } else {
                likePercentage = Math.round(likes * 100.0f / counter);
            }
        }

        return likePercentage;
    }

    /**
     * Same test as containsLikedChoice, applied to the post's own choice list.
     */
    public static boolean hasLikedChoice(Post post) {
        boolean hasLiked = false;
        for (int i = 0; i < post.getChoices().size(); i++) {
            if (post.getChoices().get(i).isIsLiked()) {
                hasLiked = true;
                break;
            }
        }
        return hasLiked;
    }

    public static boolean isChoiceLiked(Choice choice) {
        return choice.isIsLiked();
    }

    public static boolean isOwnPost(Context context, Post post) {
        AgmoUser agmoUser = AgmoUser.getInstance(context);

        UserProfile userProfile = agmoUser.getUser().getUserProfile();

        userProfile.getName();
        SimpleUser simpleUser = post.getUser();
        simpleUser.getName();

        // Ownership is decided by comparing display names ignoring case, not by user id.
        return userProfile.getName().toString().equalsIgnoreCase(simpleUser.getName().toString());
    }

    public static String formatCount(int count) {
        String countStr;

        // 10000 formats as "10.0k" and 12345 as "12.3k". String.format uses the default locale, so
        // the decimal separator can be a comma. Values below 10000 are printed as plain digits.
        if (count >= 10000) {
            countStr = String.format("%.1f", count / 1000.0) + "k";
        } else {
            countStr = String.valueOf(count);
        }

        return countStr;
    }

}
