/*
 * Wraps the user-related web calls. Each public method builds a URL from URLConst, usually with
 * the signed-in user's access token, and hands it to one of three private helpers that run the
 * request through WebServiceHelper and convert its answer for the caller. getUsers parses a JSON
 * array of users, postForResult turns success into true, and postForText passes back the raw text;
 * fetchUser and fetchPosts parse their own responses. On failure every path prints the stack trace
 * and gives the callback the exception with a null result, and a null callback is skipped. No
 * state is kept between calls.
 */
package com.zennerix.controller;

import android.content.Context;
import android.text.TextUtils;

import com.norrolor.AgmoUser;
import com.norrolor.ChoiceSorter;
import com.norrolor.URLConst;
import com.norrolor.Utils;
import com.norrolor.WebServiceHelper;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.zennerix.model.Post;
import com.zennerix.model.SimpleUser;
import com.zennerix.model.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers for the User endpoints: profiles, posts, followers, followings, suggestions,
 * follow requests, blocking and spam reports. Lists arrive as (possibly empty) ArrayLists; the
 * callback may be null.
 */
public class UserController {

    /**
     * Read from AgmoUser on every call rather than cached, so each request carries whatever token
     * is current when the public method is invoked.
     */
    private static String token(Context context) {
        return AgmoUser.getInstance(context).getAccessToken();
    }

    /**
     * GETs a JSON array of users. An empty body gives an empty list.
     */
    private static void getUsers(final Context context, String url, final NetworkCallback<ArrayList<SimpleUser>> callback) {
        // The inner callback is raw, so result arrives as Object and is cast here; the typed
        // callback passed in only ever receives the converted value.
        WebServiceHelper.get(context, url, new NetworkCallback() {
            @Override
            public void onCompleted(Exception e, Object result) {

                // Casting a null result to String does not throw, so this cast can run before the
                // error check.
                String jsonStr = (String) result;

                if (e != null) {
                    e.printStackTrace();

                    if (callback != null) {
                        callback.onCompleted(e, null);
                    }
                } else {
                    ArrayList<SimpleUser> list = null;
                    if (!TextUtils.isEmpty(jsonStr)) {
                        // A TypeToken subclass carries the full generic type
                        // ArrayList<SimpleUser>, which a plain class literal cannot express
                        // because of type erasure.
                        list = Utils.getGson().fromJson(jsonStr, new TypeToken<ArrayList<SimpleUser>>() {
                        }.getType());
                    }
                    // Gson returns null for a body that is the JSON literal null, so this covers
                    // that case as well as an empty body.
                    if (list == null) {
                        list = new ArrayList<SimpleUser>();
                    }

                    if (callback != null) {
                        callback.onCompleted(null, list);
                    }
                }
            }
        });
    }

    /**
     * POSTs body and reports true when the request raises no exception; the response body is not
     * read.
     */
    private static void postForResult(final Context context, String url, String body, final NetworkCallback<Boolean> callback) {
        WebServiceHelper.postJson(context, url, body, new NetworkCallback() {
            @Override
            public void onCompleted(Exception e, Object result) {

                if (e != null) {
                    e.printStackTrace();

                    if (callback != null) {
                        callback.onCompleted(e, null);
                    }
                } else {
                    if (callback != null) {
                        // Success is judged only by the absence of an exception, so the value
                        // delivered is always true, never false.
                        callback.onCompleted(null, true);
                    }
                }
            }
        });
    }

    /**
     * POSTs an empty body and hands back the raw response text, which may carry rewards.
     */
    private static void postForText(final Context context, String url, final NetworkCallback<String> callback) {
        // The request body is an empty string, and on success the response is handed on as text
        // without parsing.
        WebServiceHelper.postJson(context, url, "", new NetworkCallback() {
            @Override
            public void onCompleted(Exception e, Object result) {

                if (e != null) {
                    e.printStackTrace();
                }
                if (callback != null) {
                    // The callback runs on both paths: with the exception and null, or with null
                    // and the response text.
                    callback.onCompleted(e, e != null ? null : (String) result);
                }
            }
        });
    }

    /**
     * The users that userId follows, take of them from skip on.
     */
    public static void getFollowings(final Context context, final NetworkCallback<ArrayList<SimpleUser>> callback, String userId, int skip, int take) {
        // The URL builder receives take before skip, the reverse of this method's parameter order;
        // skip 20 and take 10 are passed as (…, 10, 20).
        getUsers(context, URLConst.getFollowingsOfUserUrl(token(context), userId, take, skip), callback);
    }

    /**
     * Pending follow requests to the signed-in user.
     */
    public static void getRequests(final Context context, final NetworkCallback<ArrayList<SimpleUser>> callback) {
        getUsers(context, URLConst.getFollowRequestsUrl(token(context)), callback);
    }

    public static void fetchUser(final Context context, final NetworkCallback<User> callback, String userId) {
        String url = URLConst.getUserProfileUrl(token(context), userId);

        WebServiceHelper.get(context, url, new NetworkCallback() {
            @Override
            public void onCompleted(Exception e, Object result) {

                String jsonStr = (String) result;

                if (e != null) {
                    e.printStackTrace();

                    if (callback != null) {
                        callback.onCompleted(e, null);
                    }
                } else {
                    // The whole body goes to User.fromJson with no empty check, and whatever it
                    // returns is passed on.
                    User user = User.fromJson(jsonStr);

                    if (callback != null) {
                        callback.onCompleted(null, user);
                    }
                }
            }
        });
    }

    /**
     * Blocks the user when block is true, else unblocks.
     */
    public static void setUserBlocked(final Context context, final NetworkCallback<Boolean> callback, String userId, boolean block) {
        // Only the chosen branch runs, so the token is read once.
        String url = block
                ? URLConst.getBlockUserUrl(token(context), userId)
                : URLConst.getUnblockUserUrl(token(context), userId);
        postForResult(context, url, "", callback);
    }

    /**
     * A page of 15 of userId's posts from skip on. Each post's choices are sorted before delivery.
     */
    public static void fetchPosts(final Context context, final NetworkCallback<List<Post>> callback, String accessToken, String userId, int skip) {
        // The token comes from the accessToken argument rather than from the signed-in user as in
        // the other methods, so the caller decides which token is sent.
        String url = URLConst.getUserPostsUrl(accessToken, userId, skip);

        WebServiceHelper.get(context, url, new NetworkCallback() {
            @Override
            public void onCompleted(Exception e, Object result) {

                String jsonStr = (String) result;

                if (e != null) {
                    e.printStackTrace();

                    if (callback != null) {
                        callback.onCompleted(e, null);
                    }
                } else {
                    List<Post> list = null;
                    if (!TextUtils.isEmpty(jsonStr)) {
                        list = Utils.getGson().fromJson(jsonStr, new TypeToken<ArrayList<Post>>() {
                        }.getType());
                    }
                    if (list == null) {
                        list = new ArrayList<Post>();
                    }
                    // Every post goes through ChoiceSorter before the callback, so receivers see
                    // its choices already sorted; an empty list skips the loop.
                    for (int n = 0, size = list.size(); n < size; n++) {
                        ChoiceSorter.sortChoices(list.get(n));
                    }

                    if (callback != null) {
                        callback.onCompleted(null, list);
                    }
                }
            }
        });
    }

    /**
     * A page of 15 of userId's followers from skip on.
     */
    public static void fetchFollowers(final Context context, final NetworkCallback<ArrayList<SimpleUser>> callback, String userId, int skip) {
        getUsers(context, URLConst.getFollowersOfUserUrl(token(context), userId, skip), callback);
    }

    /**
     * The users that userId follows, take of them from skip on.
     */
    public static void fetchFollowing(final Context context, final NetworkCallback<ArrayList<SimpleUser>> callback, String userId, int skip, int take) {
        // Builds the same request as getFollowings, again passing take before skip to the URL
        // builder.
        getUsers(context, URLConst.getFollowingsOfUserUrl(token(context), userId, take, skip), callback);
    }

    /**
     * A page of 30 suggested users from skip on.
     */
    public static void getSuggestedUsers(final Context context, final NetworkCallback<ArrayList<SimpleUser>> callback, int skip) {
        getUsers(context, URLConst.getSuggestionsUrl(token(context), skip), callback);
    }

    /**
     * Reports userId as spam with the given reason. No result is delivered.
     */
    public static void reportUser(final Context context, String userId, String reason) {
        // The body is a JSON object with one Reason property, for example {"Reason":"spam"}.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("Reason", reason);
        // With a null callback, failures are only printed and success is not reported to anyone.
        postForResult(context, URLConst.getSpamUserUrl(token(context), userId), jsonObject.toString(), null);
    }

    public static void followUser(final Context context, final NetworkCallback<String> callback, String userId) {
        // The response text is delivered unparsed; unfollowUser does the same.
        postForText(context, URLConst.getFollowUserUrl(token(context), userId), callback);
    }

    public static void unfollowUser(final Context context, final NetworkCallback<String> callback, String userId) {
        postForText(context, URLConst.getUnfollowUserUrl(token(context), userId), callback);
    }

    /**
     * Withdraws the signed-in user's follow request to userId.
     */
    public static void cancelRequest(final Context context, final NetworkCallback<Boolean> callback, String userId) {
        // Like rejectRequest and acceptRequest, this posts an empty body and reports only true or
        // the exception.
        postForResult(context, URLConst.getCancelFollowRequestUrl(token(context), userId), "", callback);
    }

    /**
     * Rejects userId's follow request to the signed-in user.
     */
    public static void rejectRequest(final Context context, final NetworkCallback<Boolean> callback, String userId) {
        postForResult(context, URLConst.getRejectFollowUrl(token(context), userId), "", callback);
    }

    /**
     * Accepts userId's follow request to the signed-in user.
     */
    public static void acceptRequest(final Context context, final NetworkCallback<Boolean> callback, String userId) {
        postForResult(context, URLConst.getAcceptFollowUrl(token(context), userId), "", callback);
    }
}
