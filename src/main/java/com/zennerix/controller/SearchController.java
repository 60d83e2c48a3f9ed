/*
 * Runs keyword searches for users and posts against URLConst search endpoints using the token
 * stored in AgmoUser. Each result is parsed with Gson, and the caller's callback receives either
 * the exception with null or null with the list. An empty body always becomes a new mutable
 * ArrayList.
 */
package com.zennerix.controller;

import android.content.Context;
import android.text.TextUtils;

import com.norrolor.AgmoUser;
import com.norrolor.URLConst;
import com.norrolor.Utils;
import com.norrolor.WebServiceHelper;
import com.google.gson.reflect.TypeToken;
import com.zennerix.model.Post;
import com.zennerix.model.SimpleUser;

import java.util.ArrayList;

public class SearchController {

    /**
     * The keyword is handed unchanged to URLConst.getSearchPeopleUrl.
     */
    public static void searchUsers(Context context, final NetworkCallback<ArrayList<SimpleUser>> callback, String keyword) {
        String accessToken = AgmoUser.getInstance(context).getAccessToken();
        String url = URLConst.getSearchPeopleUrl(accessToken, keyword);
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
                    ArrayList<SimpleUser> users;
                    // A null or empty body yields an empty mutable list, so "no matches" and an
                    // empty response look the same to the caller.
                    if (TextUtils.isEmpty(result)) {
                        users = new ArrayList<>();
                    }
                    else {
                        users = Utils.getGson().fromJson(result, new TypeToken<ArrayList<SimpleUser>>(){}.getType());
                    }
                    if (callback != null) {
                        callback.onCompleted(null, users);
                    }
                }
            }
        });
    }

    /**
     * The keyword is handed unchanged to URLConst.getSearchPostUrl; the results are one unpaged
     * list.
     */
    public static void searchPosts(Context context, final NetworkCallback<ArrayList<Post>> callback, String keyword) {
        String accessToken = AgmoUser.getInstance(context).getAccessToken();
        String url = URLConst.getSearchPostUrl(accessToken, keyword);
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
                    ArrayList<Post> posts;
                    if (TextUtils.isEmpty(result)) {
                        posts = new ArrayList<>();
                    }
                    else {
                        // Unlike the post loaders in PostController, these posts are not passed
                        // through ChoiceSorter.sortChoices, so their choices arrive in response
                        // order.
                        posts = Utils.getGson().fromJson(result, new TypeToken<ArrayList<Post>>(){}.getType());
                    }
                    if (callback != null) {
                        callback.onCompleted(null, posts);
                    }
                }
            }
        });
    }

}
