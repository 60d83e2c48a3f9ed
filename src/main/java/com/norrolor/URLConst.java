/*
 * Builds the request URLs for a remote HTTP API as plain strings. Each method joins the shared
 * BASE prefix with an endpoint path and its query parameters. BASE is read once, when the class is
 * initialised, from the api.base system property, or a built-in default if that property is unset.
 * Most methods concatenate their arguments into the query exactly as given. The methods that go
 * through android.net.Uri.Builder percent-encode each parameter, and the two text search methods
 * run the text through URLEncoder first. No method sends a request or holds state beyond BASE, so
 * the methods can be called in any order.
 */
package com.norrolor;

import android.net.Uri;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * URLConst has all the URLs
 */
public class URLConst {
    /**
     * Evaluated once, at class initialisation, so setting the api.base property after this class
     * has loaded does not change any URL built afterwards. Every method below starts from this
     * prefix, so it should not end with a slash, or paths would contain a double slash.
     */
    public static final String BASE = System.getProperty("api.base", "https://app.service.example");

    public static String getDeviceUrl() {
        return BASE + "/Api/Account/Device";
    }

    /**
     * Get a list of all countries
     */
    public static String getCountriesUrl() {
        // Takes no token or parameters, so the URL is the same on every call.
        return BASE + "/Api/Location/Countries";
    }

    public static String getStatesUrl(String countryId) {
        // The id is appended unencoded; a null id becomes the literal text "null" through string
        // concatenation, giving countryId=null.
        return BASE + "/Api/Location/States?countryId=" + countryId;
    }

    public static String getRegisterUrl() {
        return BASE + "/Api/Account/Register";
    }

    public static String getResendVerificationEmailUrl(String to) {
        // The address is appended without encoding, so it reaches the query exactly as the caller
        // passes it.
        return BASE + "/Api/Account/ResendVerificationEmail?email=" + to;
    }

    public static String getLoginEmailUrl() {
        return BASE + "/Api/Account/LoginEmail";
    }

    public static String getLoginOAuthUrl() {
        return BASE + "/Api/Account/LoginOAuth";
    }

    public static String getLogoutUrl(String accessToken) {
        // The token travels in the query string. The same accessToken parameter name is used by
        // every authenticated method in this class.
        return BASE + "/Api/Account/Logout?accessToken=" + accessToken;
    }

    public static String getForgotPasswordUrl(String email) {
        return BASE + "/Api/Account/ForgotPassword?email=" + email;
    }

    public static String getAccountProfileUrl(String accessToken) {
        return BASE + "/Api/Account/Profile?accessToken=" + accessToken;
    }

    public static String getPrivacyUrl(String accessToken, boolean isPrivate) {
        // A Java boolean concatenates as "true" or "false", so the query ends with isPrivate=true
        // or isPrivate=false.
        return BASE + "/Api/Account/Privacy?accessToken=" + accessToken +
                "&isPrivate=" + isPrivate;
    }

    public static String getChangePasswordUrl(String accessToken) {
        return BASE + "/Api/Account/ChangePassword?accessToken=" + accessToken;
    }

    public static String getProfileUrl(String accessToken) {
        // Produces exactly the same string as getAccountProfileUrl for the same token.
        return BASE + "/Api/Account/Profile?accessToken=" + accessToken;
    }

    public static String getAccountPhotoUrl(String accessToken) {
        return BASE + "/Api/Account/Photo?accessToken=" + accessToken;
    }

    public static String getCompleteAccountUrl(String accessToken) {
        // The complete flag is fixed to true here; callers cannot turn it off through this method.
        return BASE + "/Api/Account?accessToken=" + accessToken + "&complete=true";
    }

    public static String getPostUrl(String accessToken) {
        // Same path as getPostByIdUrl, but without a postId parameter.
        return BASE + "/Api/Post?accessToken=" + accessToken;
    }

    public static String getPostPhotoUrl(String accessToken, String postId) {
        return BASE + "/Api/Post/Photo?accessToken=" + accessToken
                + "&postId=" + postId;
    }

    public static String getPostVideoUrl(String accessToken, String postId) {
        return BASE + "/Api/Post/Video?accessToken=" + accessToken
                + "&postId=" + postId;
    }

    public static String getChoiceUrl(String accessToken, String postId) {
        return BASE + "/Api/Choice?accessToken=" + accessToken
                + "&postId=" + postId;
    }

    public static String getChoicePhotoUrl(String accessToken, String postId, String choiceId) {
        return BASE + "/Api/Choice/Photo?accessToken=" + accessToken
                + "&postId=" + postId + "&choiceId=" + choiceId;
    }

    public static String getPublishPostUrl(String accessToken, String postId) {
        return BASE + "/Api/Post/Publish?accessToken=" + accessToken
                + "&postId=" + postId;
    }

    public static String getHappeningsUrl(String accessToken, int skip) {
        // Paging uses a fixed page size of 15, and skip counts items, not pages. For example, the
        // third page needs skip = 2 * 15 = 30, which gives take=15&skip=30.
        return BASE + "/Api/Post/Happenings?accessToken=" + accessToken
                + "&take=15&skip=" + skip;
    }

    public static String getExploreUrl(String accessToken, int skip) {
        return BASE + "/Api/Post/Explore?accessToken=" + accessToken
                + "&take=15&skip=" + skip;
    }

    public static String getPostDetailUrl(String accessToken, String postId) {
        return BASE + "/Api/Post/Get?accessToken=" + accessToken + "&postId=" + postId;
    }

    public static String getLikePostUrl(String accessToken, String postId, boolean isAnonymous) {
        // Uri.parse then buildUpon keeps the BASE path. appendPath adds one segment, giving
        // .../Api/Post/Like. Each appendQueryParameter percent-encodes its name and value, so a
        // token containing "=" arrives as %3D instead of starting a new pair. Parameters keep the
        // order in which they are appended.
        Uri uri = Uri.parse(BASE + "/Api/Post");
        uri = uri.buildUpon().appendPath("Like")
                .appendQueryParameter("accessToken", accessToken)
                .appendQueryParameter("postId", postId)
                .appendQueryParameter("isAnonymous", String.valueOf(isAnonymous))
                .build();
        // toString renders the built Uri with its encoded query, ready to be used as a request
        // URL.
        return uri.toString();
    }

    public static String getUnlikePostUrl(String accessToken, String postId) {
        return BASE + "/Api/Post/Unlike?accessToken=" + accessToken + "&postId=" + postId;
    }

    public static String getLikeChoiceUrl(String accessToken, String postId, String choiceId,
                                          boolean isAnonymous) {
        Uri uri = Uri.parse(BASE + "/Api/Choice");
        // Follows the same builder pattern as getLikePostUrl, with choiceId encoded as a fourth
        // parameter after postId.
        uri = uri.buildUpon().appendPath("Like")
                .appendQueryParameter("accessToken", accessToken)
                .appendQueryParameter("postId", postId)
                .appendQueryParameter("choiceId", choiceId)
                .appendQueryParameter("isAnonymous", String.valueOf(isAnonymous))
                .build();
        return uri.toString();
    }

    public static String getUnlikeChoiceUrl(String accessToken, String postId, String choiceId) {
        return BASE + "/Api/Choice/Unlike?accessToken=" + accessToken
                + "&postId=" + postId + "&choiceId=" + choiceId;
    }

    public static String getPostCommentsUrl(String accessToken, String postId, int skip) {
        // Pages comments 15 at a time. The skip offset follows the same item-count rule as
        // getHappeningsUrl.
        return BASE + "/Api/Post/Comments?accessToken=" + accessToken
                + "&postId=" + postId + "&take=15&skip=" + skip;
    }

    public static String getCommentPostUrl(String accessToken, String postId, boolean isAnonymous) {
        Uri uri = Uri.parse(BASE + "/Api/Post");
        // Adds the Comment segment after /Api/Post and encodes all three parameters. The
        // isAnonymous boolean is first turned into "true" or "false" by String.valueOf.
        uri = uri.buildUpon().appendPath("Comment")
                .appendQueryParameter("accessToken", accessToken)
                .appendQueryParameter("postId", postId)
                .appendQueryParameter("isAnonymous", String.valueOf(isAnonymous))
                .build();
        return uri.toString();
    }

    public static String getPostPutUrl(String accessToken, String postId) {
        return BASE + "/Api/Post/put?accessToken=" + accessToken
                + "&postId=" + postId;
    }

    public static String getChoiceCommentsUrl(String accessToken, String postId,
                                              String choiceId, int skip) {
        // Identifies the choice by both postId and choiceId, then pages its comments in fixed
        // blocks of 15.
        return BASE + "/Api/Choice/Comments?accessToken=" + accessToken
                + "&postId=" + postId + "&choiceId=" + choiceId
                + "&take=15&skip=" + skip;
    }

    public static String getCommentChoiceUrl(String accessToken, String postId, String choiceId,
                                             boolean isAnonymous) {
        Uri uri = Uri.parse(BASE + "/Api/Choice");
        // Builds .../Api/Choice/Comment with the same four encoded parameters, in the same order,
        // as getLikeChoiceUrl.
        uri = uri.buildUpon().appendPath("Comment")
                .appendQueryParameter("accessToken", accessToken)
                .appendQueryParameter("postId", postId)
                .appendQueryParameter("choiceId", choiceId)
                .appendQueryParameter("isAnonymous", String.valueOf(isAnonymous))
                .build();
        return uri.toString();
    }

    public static String getPostLikesUrl(String accessToken, String postId) {
        return BASE + "/Api/Post/Likes?accessToken=" + accessToken
                + "&postId=" + postId;
    }

    public static String getChoiceLikesUrl(String accessToken, String postId, String choiceId) {
        return BASE + "/Api/Choice/Likes?accessToken=" + accessToken
               + "&postId=" + postId + "&choiceId=" + choiceId;
    }

    public static String getBookmarksUrl(String accessToken) {
        return BASE + "/Api/Post/Bookmarks?accessToken=" + accessToken;
    }

    public static String getBookmarkPostUrl(String accessToken, String postId) {
        return BASE + "/Api/Post/Bookmark?accessToken=" + accessToken +
                "&postId=" + postId;
    }

    public static String getUnbookmarkPostUrl(String accessToken, String postId) {
        return BASE + "/Api/Post/Unbookmark?accessToken=" + accessToken +
                "&postId=" + postId;
    }

    public static String getSpamPostUrl(String accessToken, String postId) {
        return BASE + "/Api/Post/Spam?accessToken=" + accessToken +
                "&postId=" + postId;
    }

    public static String getUrlDetailsUrl(String url) {
        Uri uri = Uri.parse(BASE + "/Api/Post");
        // The page URL is sent as one encoded value, so its own ?, = and & characters do not split
        // the outer query. For example, a?b=c&d becomes a%3Fb%3Dc%26d.
        uri = uri.buildUpon().appendPath("UrlDetails")
                .appendQueryParameter("url", url)
                .build();
        return uri.toString();
    }

    public static String getFollowersUrl(String accessToken, int skip) {
        // The follower list uses the same fixed page size of 15 as the feeds.
        return BASE + "/Api/User/Followers?accessToken=" + accessToken
                + "&take=15&skip=" + skip;
    }

    public static String getFollowersOfUserUrl(String accessToken, String userId, int skip) {
        // Reuses getFollowersUrl and only adds userId when it is neither null nor empty, as
        // TextUtils.isEmpty decides. For example, token t, skip 30 and user u give
        // .../Api/User/Followers?accessToken=t&take=15&skip=30&userId=u. With a null userId the
        // query stops at skip=30.
        String url = getFollowersUrl(accessToken, skip);
        if (!TextUtils.isEmpty(userId)) {
            return url + "&userId=" + userId;
        }
        return url;
    }

    /**
     * Private helper shared by both followings methods. Unlike the follower list, the caller
     * chooses the page size.
     */
    private static String getFollowingsPageUrl(String accessToken, int take, int skip) {
        return BASE + "/Api/User/Followings?accessToken=" + accessToken
                + "&take=" + take + "&skip=" + skip;
    }

    public static String getFollowingsOfUserUrl(String accessToken, String userId, int take, int skip) {
        // Adds userId only when it is non-empty, the same rule as getFollowersOfUserUrl, so an
        // empty id yields the plain followings page.
        String url = getFollowingsPageUrl(accessToken, take, skip);
        if (!TextUtils.isEmpty(userId)) {
           return url + "&userId=" + userId;
        }
        return url;
    }

    public static String getFollowingsSearchUrl(String accessToken, int take, int skip) {
        // Starts from the same followings page URL as getFollowingsOfUserUrl when that method has
        // no userId.
        String url = getFollowingsPageUrl(accessToken, take, skip);
        String prefFilterKeyword = null;
        if (!TextUtils.isEmpty(prefFilterKeyword)) {
            try {
                url = url + "&search=" + URLEncoder.encode(prefFilterKeyword, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return url;

    }

    public static String getSuggestionsUrl(String accessToken, int skip) {
        // Suggestions page in blocks of 30 rather than 15, so page n (counting from zero) needs
        // skip = 30 * n.
        return BASE + "/Api/User/suggestions?accessToken=" + accessToken
                + "&take=30&skip=" + skip;
    }

    public static String getFollowRequestsUrl(String accessToken) {
        return BASE + "/Api/User/FollowRequests?accessToken=" + accessToken;
    }

    public static String getUserProfileUrl(String accessToken, String userId) {
        return BASE + "/Api/User/Profile?accessToken=" + accessToken
                + "&userId=" + userId;
    }

    public static String getUserPostsUrl(String accessToken, String userId, int skip) {
        return BASE + "/Api/User/Posts?accessToken=" + accessToken
                + "&userId=" + userId
                + "&take=15&skip=" + skip;
    }

    public static String getFollowUserUrl(String accessToken, String toUserId) {
        // The target user goes out under the query name userId. The accept and reject methods use
        // fromUserId, and the cancel method uses toUserId, so the query names do not always match
        // the Java parameter names.
        return BASE + "/Api/User/Follow?accessToken=" + accessToken
                + "&userId=" + toUserId;
    }

    public static String getUnfollowUserUrl(String accessToken, String toUserId) {
        return BASE + "/Api/User/Unfollow?accessToken=" + accessToken
                + "&userId=" + toUserId;
    }

    public static String getAcceptFollowUrl(String accessToken, String fromUserId) {
        // fromUserId identifies the user whose pending request is being answered.
        // getRejectFollowUrl uses the same parameter.
        return BASE + "/Api/User/AcceptFollow?accessToken=" + accessToken
                + "&fromUserId=" + fromUserId;
    }

    public static String getRejectFollowUrl(String accessToken, String fromUserId) {
        return BASE + "/Api/User/RejectFollow?accessToken=" + accessToken
                + "&fromUserId=" + fromUserId;
    }

    public static String getCancelFollowRequestUrl(String accessToken, String toUserId) {
        // Sends the target under toUserId, unlike getFollowUserUrl, which sends it under userId.
        return BASE + "/Api/User/CancelRequest?accessToken=" + accessToken
                + "&toUserId=" + toUserId;
    }

    public static String getSearchPeopleUrl(String accessToken, String text) {
        try {
            // URLEncoder applies form encoding: "a b" becomes a+b and "&" becomes %26. UTF-8 must
            // be supported by every Java runtime, so the catch only prints a trace. If it were
            // reached, the text would be appended unencoded.
            text = URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return BASE + "/Api/Search/People?accessToken=" + accessToken + "&text=" + text;
    }

    public static String getSearchPeoplePagedUrl(String accessToken, String text) {
        Uri uri = Uri.parse(BASE + "/Api/Search");
        // Builder encoding differs from the URLEncoder form used by getSearchPeopleUrl: "a b"
        // becomes a%20b here. Take and skip are fixed at 3 and 0, so this always asks for the
        // first three results only.
        uri = uri.buildUpon().appendPath("People")
                .appendQueryParameter("accessToken", accessToken)
                .appendQueryParameter("text", text)
                .appendQueryParameter("take", "3")
                .appendQueryParameter("skip", "0")
                .build();
        return uri.toString();
    }

    public static String getSearchPostUrl(String accessToken, String text) {
        try {
            // Encodes the text the same way as getSearchPeopleUrl, with the same
            // catch-and-continue behaviour.
            text = URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return BASE + "/Api/Search/Post?accessToken=" + accessToken + "&text=" + text;
    }

    public static String getSpamUserUrl(String accessToken, String toUserId) {
        // Spam, block and unblock all send the target under userId, like follow and unfollow.
        return BASE + "/Api/User/Spam?accessToken=" + accessToken
                + "&userId=" + toUserId;
    }

    public static String getBlockUserUrl(String accessToken, String toUserId) {
        return BASE + "/Api/User/Block?accessToken=" + accessToken
                + "&userId=" + toUserId;
    }

    public static String getUnblockUserUrl(String accessToken, String toUserId) {
        return BASE + "/Api/User/Unblock?accessToken=" + accessToken
                + "&userId=" + toUserId;
    }

    public static String getSuggestions2Url(String accessToken) {
        return BASE + "/Api/User/Suggestions2?accessToken=" + accessToken;
    }

    public static String getUserCreditsUrl(String accessToken) {
        Uri uri = Uri.parse(BASE + "/Api/User");
        // Builds .../Api/User/UserCredits with only the encoded token.
        uri = uri.buildUpon().appendPath("UserCredits")
                .appendQueryParameter("accessToken", accessToken)
                .build();
        return uri.toString();
    }

    public static String getNotificationListUrl(String accessToken) {
        return BASE + "/Api/Notification/List?accessToken=" + accessToken;
    }

    public static String getReadAllNotificationsUrl(String accessToken) {
        return BASE + "/Api/Notification/ReadAll?accessToken=" + accessToken;
    }

    public static String getReadNotificationUrl(String accessToken, String notificationId) {
        // Marks one notification by id, whereas getReadAllNotificationsUrl takes only the token.
        return BASE + "/Api/Notification/Read?accessToken=" + accessToken
                + "&notificationId=" + notificationId;
    }

    public static String getUnreadNotificationsUrl(String accessToken) {
        return BASE + "/Api/Notification/Unread?accessToken=" + accessToken;
    }

    public static String getNotificationSettingsUrl(String accessToken) {
        return BASE + "/Api/Notification/Settings?accessToken=" + accessToken;
    }

    public static String getNotificationSettingsUpdateUrl(String accessToken, boolean postOwner,
                                                          boolean thirdParty) {
        // Shares its path with getNotificationSettingsUrl and differs only by the two boolean
        // flags, each rendered as "true" or "false".
        return BASE + "/Api/Notification/Settings?accessToken=" + accessToken
                + "&postOwner=" + postOwner
                + "&thirdParty=" + thirdParty;
    }

    public static String getPostByIdUrl(String accessToken, String postId) {
        // Same path as getPostUrl, with postId added.
        return BASE + "/Api/Post?accessToken=" + accessToken + "&postId=" + postId;
    }

    public static String getChoiceByIdUrl(String accessToken, String postId, String choiceId) {
        // Same path as getChoiceUrl, but it also carries choiceId.
        return BASE + "/Api/Choice?accessToken=" + accessToken
                + "&postId=" + postId + "&choiceId=" + choiceId;
    }

    public static String getChoicePhotoByIdUrl(String accessToken, String postId, String choiceId,
                                               String photoId) {
        // Extends the getChoicePhotoUrl query with photoId, so it addresses one photo of one
        // choice.
        return BASE + "/Api/Choice/Photo?accessToken=" + accessToken
                + "&postId=" + postId + "&choiceId=" + choiceId + "&photoId=" + photoId;
    }

    public static String getPostCommentUrl(String accessToken, String postId, String commentId) {
        // Identifies a single comment by postId and commentId. getChoiceCommentUrl adds choiceId
        // between them.
        return BASE + "/Api/Post/Comment?accessToken=" + accessToken
                + "&postId=" + postId + "&commentId=" + commentId;
    }

    public static String getChoiceCommentUrl(String accessToken, String postId, String choiceId,
                                             String commentId) {
        return BASE + "/Api/Choice/Comment?accessToken=" + accessToken
                + "&postId=" + postId + "&choiceId=" + choiceId + "&commentId=" + commentId;
    }

    public static String getGroupUrl(String accessToken, String groupId) {
        return BASE + "/Api/Group/Get?accessToken=" + accessToken + "&groupId=" + groupId;
    }

    public static String getGroupListUrl(String accessToken, int skip) {
        // Groups page in fixed blocks of 15, with skip counted in items.
        return BASE + "/Api/Group/List?accessToken=" + accessToken
                + "&take=15&skip=" + skip;
    }

    public static String getCreateGroupUrl(String accessToken) {
        return BASE + "/Api/Group/Create?accessToken=" + accessToken;
    }

    public static String getUpdateGroupUrl(String accessToken) {
        return BASE + "/Api/Group/Update?accessToken=" + accessToken;
    }

    public static String getQuitGroupUrl(String accessToken, String groupId) {
        return BASE + "/Api/Group/QuitGroup?accessToken=" + accessToken
                + "&groupId=" + groupId;
    }

    public static String getGroupPhotoUrl(String accessToken, String groupId) {
        return BASE + "/Api/Group/Photo?accessToken=" + accessToken
                + "&groupId=" + groupId;
    }

    public static String getAddGroupMemberUrl(String accessToken, String groupId) {
        return BASE + "/Api/Group/AddMember?accessToken=" + accessToken
                + "&groupId=" + groupId;
    }

    public static String getDeleteGroupMemberUrl(String accessToken, String groupId, String userId) {
        // The member to remove goes under userId, after groupId.
        return BASE + "/Api/Group/DeleteMember?accessToken=" + accessToken +
                "&groupId=" + groupId + "&userId=" + userId;
    }

    public static String getGroupHappeningsUrl(String accessToken, String groupId, int skip) {
        // Pages group activity by groupId in fixed blocks of 15.
        return BASE + "/Api/Group/Happening?accessToken=" + accessToken
                + "&groupId=" + groupId + "&take=15&skip=" + skip;
    }

    public static String getGroupPostsUrl(String accessToken, String groupId) {
        return BASE + "/Api/Group/Post?accessToken=" + accessToken
                + "&groupId=" + groupId;
    }

    public static String getGroupMembersUrl(String accessToken, String groupId, int take, int skip) {
        // Unlike the other group lists, the caller sets both take and skip.
        return BASE + "/Api/Group/Members?accessToken=" + accessToken
                + "&groupId=" + groupId + "&take=" + take + "&skip=" + skip;
    }

    public static String getAllItemsUrl(int take, int skip) {
        // Takes no access token, so the URL depends only on take and skip.
        return BASE + "/Api/Purchase/AllItem?take=" + take + "&skip=" + skip;
    }

    public static String getAllPurchasesUrl(String accessToken, int take, int skip) {
        return BASE + "/Api/Purchase/AllPurchases?accessToken=" + accessToken
                + "&take=" + take + "&skip=" + skip;
    }

    public static String getPurchaseUrl(String accessToken) {
        return BASE + "/Api/Purchase?accessToken=" + accessToken;
    }

    public static String getInvalidateVoucherUrl(String accessToken, int voucherId) {
        Uri uri = Uri.parse(BASE + "/Api/Purchase");
        // String.valueOf turns the int voucher id into its decimal text, so 42 gives voucherId=42.
        uri = uri.buildUpon().appendPath("InvalidateVoucher")
                .appendQueryParameter("accessToken", accessToken)
                .appendQueryParameter("voucherId", String.valueOf(voucherId))
                .appendQueryParameter("merchantCode", "")
                .build();
        return uri.toString();
    }

    public static String getCouponUrl(String coupenCode) {
        Uri uri = Uri.parse(BASE + "/Api/Purchase");
        // The code is encoded by the builder and sent without any access token.
        uri = uri.buildUpon().appendPath("Coupen")
                .appendQueryParameter("coupenCode", coupenCode)
                .build();
        return uri.toString();
    }

    public static String getOwnedRewardsUrl(String accessToken) {
        Uri uri = Uri.parse(BASE + "/Api/Reward");
        uri = uri.buildUpon().appendPath("Owned")
                .appendQueryParameter("accessToken", accessToken)
                .build();
        return uri.toString();
    }

    public static String getRewardNotificationUrl(String accessToken) {
        Uri uri = Uri.parse(BASE + "/Api/Reward");
        uri = uri.buildUpon().appendPath("RewardNotification")
                .appendQueryParameter("accessToken", accessToken)
                .build();
        return uri.toString();
    }

    public static String getActionRewardDetailsUrl() {
        Uri uri = Uri.parse(BASE + "/Api/Reward");
        // Has no query parameters, so the result is just BASE followed by
        // /Api/Reward/ActionRewardDetails.
        uri = uri.buildUpon().appendPath("ActionRewardDetails")
                .build();
        return uri.toString();
    }

    public static String getConvertGemsUrl(String accessToken) {
        Uri uri = Uri.parse(BASE + "/Api/Reward");
        uri = uri.buildUpon().appendPath("ConvertGems")
                .appendQueryParameter("accessToken", accessToken)
                .build();
        return uri.toString();
    }

    public static String getPaidFeaturePriceUrl() {
        Uri uri = Uri.parse(BASE + "/Api/PaidFeature");
        // Like getActionRewardDetailsUrl, it appends one path segment and no query.
        uri = uri.buildUpon().appendPath("PaidFeaturePrice")
                .build();
        return uri.toString();
    }

    public static String getAndroidIapUrl(String accessToken) {
        Uri uri = Uri.parse(BASE + "/Api/PaidFeature");
        // Builds .../Api/PaidFeature/AndroidIAP with only the encoded token.
        uri = uri.buildUpon().appendPath("AndroidIAP")
                .appendQueryParameter("accessToken", accessToken)
                .build();
        return uri.toString();
    }

    public static String getPurchasePaidFeatureUrl(String accessToken) {
        Uri uri = Uri.parse(BASE + "/Api/PaidFeature");
        uri = uri.buildUpon().appendPath("PurchsaePaidFeature")
                .appendQueryParameter("accessToken", accessToken)
                .build();
        return uri.toString();
    }

    public static String getReportPaidFeatureUrl(String postId) {
        Uri uri = Uri.parse(BASE + "/Api/PaidFeature");
        // Sends only the encoded postId and no access token.
        uri = uri.buildUpon().appendPath("Report")
                .appendQueryParameter("postId", postId)
                .build();
        return uri.toString();
    }

    public static String getHidePostUrl(String accessToken, String postId) {
        Uri uri = Uri.parse(BASE + "/Api/post");
        // The path segments keep the letter case given here. The token and postId are encoded in
        // that order.
        uri = uri.buildUpon().appendPath("hide")
                .appendQueryParameter("accessToken", accessToken)
                .appendQueryParameter("postId", postId)
                .build();
        return uri.toString();
    }

}
