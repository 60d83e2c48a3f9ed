/*
 * Static methods that turn post, comment, like, report and search-related actions into web calls
 * and deliver parsed models through NetworkCallback. Each method builds a URL from URLConst,
 * usually with the token read from AgmoUser, and sends it through WebServiceHelper. Its anonymous
 * callback casts the raw result to a String and parses it with Gson or the model's own fromJson.
 * It then calls the caller's callback once, either with the exception and null data or with null
 * and the parsed value. Post lists and single posts go through ChoiceSorter.sortChoices before
 * delivery. Creating a post also passes the new post to PostHolder.upsert.
 */
package com.zennerix.controller;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.norrolor.AgmoUser;
import com.norrolor.ChoiceSorter;
import com.norrolor.PrefUtil;
import com.norrolor.URLConst;
import com.norrolor.Utils;
import com.norrolor.WebServiceHelper;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.zennerix.event.RewardEvent;
import com.zennerix.model.Comment;
import com.zennerix.model.MyRewards;
import com.zennerix.model.Post;
import com.zennerix.model.ScrapedData;
import com.zennerix.model.SimpleUser;
import com.zennerix.util.PostHolder;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields, so no state is shared between calls; every request is independent and may be
 * issued in any order.
 */
public class PostController {

    /**
     * Loads one page of the wall (Post/Happenings) for the access token.
     */
    public static void loadPosts(Context context,
                                 final NetworkCallback<List<Post>> callback,
                                 String accessToken,
                                 int page) {
        // Unlike most methods here, the token comes from the caller instead of AgmoUser, so a
        // caller can load a page with any token it holds.
        String url = URLConst.getHappeningsUrl(accessToken, page);
        WebServiceHelper.get(context, url, new NetworkCallback() {
            @Override
            public void onCompleted(final Exception exception, Object _result) {
                // The cast runs before the error check; casting a null result to String is
                // allowed, so the error path is reached without failing here.
                String result = (String) _result;
                // On failure the stack trace is printed and the exception is forwarded with null
                // data; nothing is retried.
                if (exception != null) {
                    exception.printStackTrace();
                    if (callback != null) {
                        callback.onCompleted(exception, null);
                    }
                }
                else {
                    List<Post> posts;
                    // TextUtils.isEmpty is true for both null and "", so either body yields an
                    // empty page instead of a parse.
                    if (TextUtils.isEmpty(result)) {
                        // Collections.emptyList() is immutable, so a caller that appends later
                        // pages to this list must copy it first.
                        posts = Collections.emptyList();
                    }
                    else {
                        // The anonymous TypeToken subclass keeps the generic ArrayList<Post> type,
                        // which plain Class objects lose to erasure, so Gson builds Post elements
                        // rather than maps.
                        posts = Utils.getGson().fromJson(result, new TypeToken<ArrayList<Post>>(){}.getType());
                        int len = posts.size();
                        Post each;
                        // Every post in the page goes through ChoiceSorter.sortChoices before the
                        // caller sees the list, so the caller never receives unsorted choices from
                        // this path.
                        for (int i = 0; i < len; i++) {
                            each = posts.get(i);
                            ChoiceSorter.sortChoices(each);
                        }
                    }
                    // The request and parsing still run when callback is null; only the delivery
                    // is skipped.
                    if (callback != null) {
                        callback.onCompleted(null, posts);
                    }
                }
            }
        });
    }

    /**
     * Same parsing, sorting and empty-body rule as loadPosts, for one page of Post/Explore.
     */
    public static void loadTimelinePosts(final Context context,
                                         final NetworkCallback<List<Post>> callback,
                                         String accessToken,
                                         int page) {
        // Only the URL differs from loadPosts; the page number is passed through unchanged to
        // URLConst.
        String url = URLConst.getExploreUrl(accessToken, page);
        WebServiceHelper.get(context, url, new NetworkCallback() {
            @Override
            public void onCompleted(final Exception exception, Object _result) {
                String result = (String) _result;
                if (exception != null) {
                    exception.printStackTrace();
                    if (callback != null) {
                        callback.onCompleted(exception, null);
                    }
                }
                else {
                    List<Post> posts;
                    if (TextUtils.isEmpty(result)) {
                        posts = Collections.emptyList();
                    }
                    else {
                        posts = Utils.getGson().fromJson(result, new TypeToken<ArrayList<Post>>(){}.getType());
                        int len = posts.size();
                        Post each;
                        for (int i = 0; i < len; i++) {
                            each = posts.get(i);
                            ChoiceSorter.sortChoices(each);
                        }
                    }
                    if (callback != null) {
                        callback.onCompleted(null, posts);
                    }
                }
            }
        });
    }

    /**
     * Reads the stored token from AgmoUser. The body is not checked for emptiness here; it goes
     * straight to Post.fromJson.
     */
    public static void loadPost(Context context, final NetworkCallback<Post> callback, String postId) {
        String accessToken = AgmoUser.getInstance(context).getAccessToken();
        String url = URLConst.getPostDetailUrl(accessToken, postId);
        WebServiceHelper.get(context, url, new NetworkCallback() {
            @Override
            public void onCompleted(final Exception exception, Object _result) {
                String result = (String) _result;
                if (exception != null) {
                    exception.printStackTrace();
                    if (callback != null) {
                        callback.onCompleted(exception, null);
                    }
                }
                else {
                    Post post = Post.fromJson(result);
                    // Sorting runs before delivery, matching the list loaders, so a single post
                    // and the same post in a page arrive with their choices in the same order.
                    ChoiceSorter.sortChoices(post);
                    if (callback != null) {
                        callback.onCompleted(null, post);
                    }
                }
            }
        });
    }

    /**
     * One page of comments for a whole post; loadCommentsPage is the per-choice variant.
     */
    public static void loadComments(Context context, final NetworkCallback<ArrayList<Comment>> callback, String postId, int page) {
        String accessToken = AgmoUser.getInstance(context).getAccessToken();
        String url = URLConst.getPostCommentsUrl(accessToken, postId, page);
        WebServiceHelper.get(context, url, new NetworkCallback() {
            @Override
            public void onCompleted(final Exception exception, Object _result) {
                String result = (String) _result;
                if (exception != null) {
                    exception.printStackTrace();
                    if (callback != null) {
                        callback.onCompleted(exception, null);
                    }
                }
                else {
                    ArrayList<Comment> comments;
                    if (TextUtils.isEmpty(result)) {
                        // Here an empty body gives a new mutable ArrayList, so the caller may
                        // append to it directly, unlike the Collections.emptyList() used for
                        // posts.
                        comments = new ArrayList<>();
                    }
                    else {
                        comments = Utils.getGson().fromJson(result, new TypeToken<ArrayList<Comment>>(){}.getType());
                    }
                    if (callback != null) {
                        callback.onCompleted(null, comments);
                    }
                }
            }
        });
    }

    /**
     * taggedUserIds must not be null, since size() is called on it; only each user's id is sent,
     * not the whole SimpleUser.
     */
    public static void addComment(final Context context,
                                  final NetworkCallback<Comment> callback,
                                  String postId,
                                  String comment,
                                  List<SimpleUser> taggedUserIds) {
        String accessToken = AgmoUser.getInstance(context).getAccessToken();
        // The anonymity preference is read at call time and encoded into the URL, not into the
        // JSON body.
        boolean isAnon = PrefUtil.isAnon(context);
        String url = URLConst.getCommentPostUrl(accessToken, postId, isAnon);
        // Ids keep the list order and duplicates are not removed; tagging users with ids a, b, a
        // sends ["a","b","a"].
        JSONArray taggedUsers = new JSONArray();
        int len = taggedUserIds.size();
        SimpleUser eachUser;
        for (int i = 0; i < len; i++) {
            eachUser = taggedUserIds.get(i);
            taggedUsers.put(eachUser.getUserId());
        }
        JSONObject postJson = new JSONObject();
        // If a put fails, the exception is only printed and the request still goes out with
        // whatever fields were set before it.
        try {
            postJson.put("Text", comment);
            postJson.put("TaggedUserIds", taggedUsers);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The body is the serialized JSON text, e.g. {"Text":"hi","TaggedUserIds":["a"]}.
        WebServiceHelper.postJson(context, url, postJson.toString(), new NetworkCallback() {
            @Override
            public void onCompleted(final Exception exception, Object _result) {
                String result = (String) _result;
                if (exception != null) {
                    exception.printStackTrace();
                    if (callback != null) {
                        callback.onCompleted(exception, null);
                    }

                }
                else {
                    Comment comment = Comment.fromJson(result);
                    // The caller is notified before any reward handling, so reward toasts appear
                    // after the callback has run, and they are shown even when callback is null.
                    if (callback != null) {
                        callback.onCompleted(null, comment);
                    }

                    // Commenting may earn a reward; show it and notify listeners
                    MyRewards me = comment.getUserReward();
                    if (me != null) {
                        Utils.showRewardToasts(context, me);
                        // postSticky keeps this event in EventBus, so subscribers that register
                        // later still receive the most recent reward.
                        EventBus.getDefault().postSticky(new RewardEvent.OnGetMyReward(me));
                    }
                }

            }
        });
    }

    /**
     * Same empty-body and parsing rules as loadComments, but the URL is scoped to one choice of
     * the post and to the given page.
     */
    public static void loadCommentsPage(Context context, final NetworkCallback<ArrayList<Comment>> callback, String postId, String choiceId, int page) {
        String accessToken = AgmoUser.getInstance(context).getAccessToken();
        String url = URLConst.getChoiceCommentsUrl(accessToken, postId, choiceId, page);
        WebServiceHelper.get(context, url, new NetworkCallback() {
            @Override
            public void onCompleted(final Exception exception, Object _result) {
                String result = (String) _result;
                if (exception != null) {
                    exception.printStackTrace();
                    if (callback != null) {
                        callback.onCompleted(exception, null);
                    }
                }
                else {
                    ArrayList<Comment> comments;
                    if (TextUtils.isEmpty(result)) {
                        comments = new ArrayList<>();
                    }
                    else {
                        comments = Utils.getGson().fromJson(result, new TypeToken<ArrayList<Comment>>(){}.getType());
                    }
                    if (callback != null) {
                        callback.onCompleted(null, comments);
                    }
                }
            }
        });
    }

    /**
     * Sends the same Text and TaggedUserIds body as addComment; the URL comes from
     * getCommentChoiceUrl with commentId and the anonymity preference. No reward handling follows.
     */
    public static void editComment(Context context,
                                   final NetworkCallback<Comment> callback,
                                   String postId,
                                   String commentId,
                                   String newComment,
                                   List<SimpleUser> taggedUserIds) {
        String accessToken = AgmoUser.getInstance(context).getAccessToken();
        boolean isAnon = PrefUtil.isAnon(context);
        String url = URLConst.getCommentChoiceUrl(accessToken, postId, commentId, isAnon);
        JSONArray taggedUsers = new JSONArray();
        int len = taggedUserIds.size();
        SimpleUser eachUser;
        for (int i = 0; i < len; i++) {
            eachUser = taggedUserIds.get(i);
            taggedUsers.put(eachUser.getUserId());
        }
        JSONObject postJson = new JSONObject();
        try {
            postJson.put("Text", newComment);
            postJson.put("TaggedUserIds", taggedUsers);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        WebServiceHelper.postJson(context, url, postJson.toString(), new NetworkCallback() {
            @Override
            public void onCompleted(final Exception exception, Object _result) {
                String result = (String) _result;
                if (exception != null) {
                    exception.printStackTrace();
                    if (callback != null) {
                        callback.onCompleted(exception, null);
                    }

                }
                else if (callback != null) {
                    callback.onCompleted(null, Comment.fromJson(result));
                }

            }
        });
    }

    /**
     * Fetches the users returned for the post-likes URL; an empty body becomes a new mutable list.
     */
    public static void loadPostLikes(Context context, final NetworkCallback<ArrayList<SimpleUser>> callback, String postId) {
        String accessToken = AgmoUser.getInstance(context).getAccessToken();
        String url = URLConst.getPostLikesUrl(accessToken, postId);
        WebServiceHelper.get(context, url, new NetworkCallback() {
            @Override
            public void onCompleted(final Exception exception, Object _result) {
                String result = (String) _result;
                if (exception != null) {
                    exception.printStackTrace();
                    if (callback != null) {
                        callback.onCompleted(exception, null);
                    }
                }
                else {
                    ArrayList<SimpleUser> likes;
                    if (TextUtils.isEmpty(result)) {
                        likes = new ArrayList<>();
                    }
                    else {
                        likes = Utils.getGson().fromJson(result, new TypeToken<ArrayList<SimpleUser>>(){}.getType());
                    }
                    if (callback != null) {
                        callback.onCompleted(null, likes);
                    }
                }
            }
        });
    }

    /**
     * Despite its name, the URL comes from getChoiceLikesUrl for postId and choiceId; the response
     * is parsed as a list of SimpleUser.
     */
    public static void loadSharedUsers(Context context, final NetworkCallback<ArrayList<SimpleUser>> callback, String postId, String choiceId) {
        String accessToken = AgmoUser.getInstance(context).getAccessToken();
        String url = URLConst.getChoiceLikesUrl(accessToken, postId, choiceId);
        WebServiceHelper.get(context, url, new NetworkCallback() {
            @Override
            public void onCompleted(final Exception exception, Object _result) {
                String result = (String) _result;
                if (exception != null) {
                    exception.printStackTrace();
                    if (callback != null) {
                        callback.onCompleted(exception, null);
                    }
                }
                else {
                    ArrayList<SimpleUser> shares;
                    if (TextUtils.isEmpty(result)) {
                        shares = new ArrayList<>();
                    }
                    else {
                        shares = Utils.getGson().fromJson(result, new TypeToken<ArrayList<SimpleUser>>(){}.getType());
                    }
                    if (callback != null) {
                        callback.onCompleted(null, shares);
                    }
                }
            }
        });
    }

    /**
     * Loads the posts from URLConst.getBookmarksUrl with no page argument, so the whole response
     * arrives at once; parsing and sorting follow loadPosts.
     */
    public static void loadHomePosts(Context context, final NetworkCallback<List<Post>> callback) {
        String accessToken = AgmoUser.getInstance(context).getAccessToken();
        String url = URLConst.getBookmarksUrl(accessToken);
        WebServiceHelper.get(context, url, new NetworkCallback() {
            @Override
            public void onCompleted(final Exception exception, Object _result) {
                String result = (String) _result;
                if (exception != null) {
                    exception.printStackTrace();
                    if (callback != null) {
                        callback.onCompleted(exception, null);
                    }
                }
                else {
                    List<Post> posts;
                    if (TextUtils.isEmpty(result)) {
                        posts = Collections.emptyList();
                    }
                    else {
                        posts = Utils.getGson().fromJson(result, new TypeToken<ArrayList<Post>>(){}.getType());
                        int len = posts.size();
                        Post each;
                        for (int i = 0; i < len; i++) {
                            each = posts.get(i);
                            ChoiceSorter.sortChoices(each);
                        }
                    }
                    if (callback != null) {
                        callback.onCompleted(null, posts);
                    }
                }
            }
        });
    }

    /**
     * Takes no callback, so the caller cannot learn whether the report succeeded; the work happens
     * only inside WebServiceHelper.
     */
    public static void reportPost(Context context, String postId, String reason) {
        String accessToken = AgmoUser.getInstance(context).getAccessToken();
        String url = URLConst.getSpamPostUrl(accessToken, postId);
        // The body is built with Gson's JsonObject rather than org.json, giving {"Reason":...}; a
        // null reason is added as a JSON null.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("Reason", reason);
        // This method takes no callback, so the result is never delivered
        final NetworkCallback<Boolean> callback = null;
        WebServiceHelper.postJson(context, url, jsonObject.toString(), new NetworkCallback() {
            @Override
            public void onCompleted(final Exception exception, Object _result) {
                String result = (String) _result;
                if (exception != null) {
                    exception.printStackTrace();
                    if (callback != null) {
                        callback.onCompleted(exception, null);
                    }
                }
                else {
                    // Stays false when the body cannot be parsed or lacks a boolean Result field.
                    Boolean isDeleted = false;
                    try {
                        JSONObject rootJson = new JSONObject(result);
                        // getBoolean throws JSONException if Result is missing or not a boolean,
                        // which leaves isDeleted at false.
                        isDeleted = rootJson.getBoolean("Result");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (callback != null) {
                        callback.onCompleted(null, isDeleted);
                    }
                }
            }
        });
    }

    /**
     * Fetches users from URLConst.getSuggestions2Url; an empty body yields the immutable
     * Collections.emptyList(), so callers must copy before adding.
     */
    public static void loadFriends(Context context, final NetworkCallback<List<SimpleUser>> callback) {
        String accessToken = AgmoUser.getInstance(context).getAccessToken();
        String url = URLConst.getSuggestions2Url(accessToken);
        WebServiceHelper.get(context, url, new NetworkCallback() {
            @Override
            public void onCompleted(final Exception exception, Object _result) {
                String result = (String) _result;
                if (exception != null) {
                    exception.printStackTrace();
                    if (callback != null) {
                        callback.onCompleted(exception, null);
                    }
                }
                else {
                    List<SimpleUser> friends;
                    if (TextUtils.isEmpty(result)) {
                        friends = Collections.emptyList();
                    }
                    else {
                        friends = Utils.getGson().fromJson(result, new TypeToken<ArrayList<SimpleUser>>(){}.getType());
                    }
                    if (callback != null) {
                        callback.onCompleted(null, friends);
                    }
                }
            }
        });
    }

    /**
     * Creates a post through WebServiceHelper.putJson rather than postJson, and postId goes into the
     * URL. taggedUserIds must not be null; only the ids are sent.
     */
    public static void createPost(final Context context,
                                  final NetworkCallback<Post> callback,
                                  String postId,
                                  String question,
                                  int postTarget,
                                  @Nullable ScrapedData urlPreview,
                                  List<SimpleUser> taggedUserIds) {
        String accessToken = AgmoUser.getInstance(context).getAccessToken();
        // postId is part of the URL, so the caller supplies the id of the post being created.
        String url = URLConst.getPostPutUrl(accessToken, postId);

        JSONArray taggedUsers = new JSONArray();
        int len = taggedUserIds.size();
        SimpleUser eachUser;
        for (int i = 0; i < len; i++) {
            eachUser = taggedUserIds.get(i);
            taggedUsers.put(eachUser.getUserId());
        }

        JSONObject postJson = new JSONObject();
        try {
            postJson.put("Question", question);
            // postTarget is sent as a JSON number, exactly as passed.
            postJson.put("PostTarget", postTarget);
            postJson.put("TaggedUserIds", taggedUsers);
            if (urlPreview != null) {
                // The preview's JSON text is parsed into a JSONObject so it nests as an object;
                // putting the string directly would send it as one quoted string field. The field
                // is omitted when urlPreview is null.
                postJson.put("PostedUrlModel", new JSONObject(urlPreview.toJson()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        WebServiceHelper.putJson(context, url, postJson.toString(), new NetworkCallback() {
            @Override
            public void onCompleted(final Exception exception, Object _result) {
                String result = (String) _result;
                if (exception != null) {
                    exception.printStackTrace();
                    if (callback != null) {
                        callback.onCompleted(exception, null);
                    }
                }
                else {
                    Post newPost = Post.fromJson(result);
                    // PostHolder.upsert runs before the callback and whether or not a callback was
                    // given.
                    PostHolder.upsert(newPost);
                    if (callback != null) {
                        callback.onCompleted(null, newPost);
                    }
                }
            }
        });
    }

    /**
     * Parameter order differs from the other methods here: url comes before the callback. The url
     * is wrapped by URLConst.getUrlDetailsUrl, and no access token is sent.
     */
    public static void loadUrlPreview(Context context, String url, final NetworkCallback<ScrapedData> callback) {
        // The page URL is wrapped by URLConst.getUrlDetailsUrl.
        WebServiceHelper.get(context, URLConst.getUrlDetailsUrl(url), new NetworkCallback() {
            @Override
            public void onCompleted(final Exception exception, Object _result) {
                String result = (String) _result;
                if (exception != null) {
                    exception.printStackTrace();
                    if (callback != null) {
                        callback.onCompleted(exception, null);
                    }
                }
                else {
                    ScrapedData scrapedData;
                    if (TextUtils.isEmpty(result)) {
                        // An empty body is delivered as a null preview with a null exception, so
                        // callers must check the value even on success.
                        scrapedData = null;
                    }
                    else {
                        // A single object is parsed, so the plain class is enough and no TypeToken
                        // is needed.
                        scrapedData = Utils.getGson().fromJson(result, ScrapedData.class);
                    }
                    if (callback != null) {
                        callback.onCompleted(null, scrapedData);
                    }
                }
            }
        });
    }

}
