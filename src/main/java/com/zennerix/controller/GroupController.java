/*
 * Each method wraps one group endpoint. It builds a URL through URLConst, sends one asynchronous
 * GET or POST through WebServiceHelper and turns the response string into a Group, a list or a
 * plain success flag for the caller's NetworkCallback. Most URLs carry the access token from the
 * AgmoUser singleton, while the post and member listings are keyed by a showUserId argument
 * instead. List responses are decoded with the shared Gson from Utils, and an empty body becomes
 * an empty list. Errors are printed and forwarded with a null result; the callback may be null, in
 * which case the outcome is dropped.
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
import com.zennerix.model.Group;
import com.zennerix.model.Post;
import com.zennerix.model.SimpleUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GroupController {

    /**
     * The result is whatever Group.fromJson produces from the body, including for an empty or
     * malformed reply.
     */
    public static void getGroup(final Context context, final NetworkCallback<Group> callback, String groupId) {

        String url = URLConst.getGroupUrl(
                AgmoUser.getInstance(context).getAccessToken(), groupId);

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
                    Group group = Group.fromJson(jsonStr);

                    if (callback != null) {
                        callback.onCompleted(null, group);
                    }
                }
            }
        });
    }

    /**
     * The page number is passed straight into the URL, so paging rules are set by URLConst and the
     * server.
     */
    public static void getGroups(final Context context, final NetworkCallback<List<Group>> callback, int page) {

        String url = URLConst.getGroupListUrl(
                AgmoUser.getInstance(context).getAccessToken(), page);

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
                    List<Group> list = null;
                    // TextUtils.isEmpty treats both null and a zero-length body as no data and
                    // gives an immutable empty list, so callers must copy it before adding items.
                    if (TextUtils.isEmpty(jsonStr)) {
                        list = Collections.emptyList();
                    } else {
                        // The anonymous TypeToken subclass captures the generic ArrayList<Group>
                        // type that Gson needs, because a plain class literal would lose the
                        // element type.
                        list = Utils.getGson().fromJson(jsonStr, new TypeToken<ArrayList<Group>>() {
                        }.getType());
                    }

                    if (callback != null) {
                        callback.onCompleted(null, list);
                    }
                }
            }
        });
    }

    /**
     * The name is added through Gson's JsonObject, so any quotes or backslashes in it are escaped
     * in the body, for example {"GroupName":"My group"}.
     */
    public static void createGroup(final Context context, final NetworkCallback<Group> callback, String groupName) {

        String url = URLConst.getCreateGroupUrl(AgmoUser.getInstance(context).getAccessToken());

        JsonObject jo = new JsonObject();
        jo.addProperty("GroupName", groupName);

        WebServiceHelper.postJson(context, url, jo.toString(), new NetworkCallback() {
            @Override
            public void onCompleted(Exception e, Object result) {

                String jsonStr = (String) result;

                if (e != null) {
                    e.printStackTrace();

                    if (callback != null) {
                        callback.onCompleted(e, null);
                    }
                } else {
                    if (callback != null) {
                        // The group is parsed inside the callback branch, so with a null callback
                        // the body is never parsed.
                        callback.onCompleted(null, Group.fromJson(jsonStr));
                    }
                }
            }
        });
    }

    /**
     * The group id goes in the JSON body next to the new name, not in the URL.
     */
    public static void updateGroup(final Context context, final NetworkCallback<Group> callback, String groupId, String groupName) {
        String url = URLConst.getUpdateGroupUrl(AgmoUser.getInstance(context).getAccessToken());

        JsonObject jo = new JsonObject();
        jo.addProperty("GroupId", groupId);
        jo.addProperty("GroupName", groupName);

        WebServiceHelper.postJson(context, url, jo.toString(), new NetworkCallback() {
            @Override
            public void onCompleted(Exception e, Object result) {

                String jsonStr = (String) result;

                if (e != null) {
                    e.printStackTrace();

                    if (callback != null) {
                        callback.onCompleted(e, null);
                    }
                } else {
                    if (callback != null) {
                        callback.onCompleted(null, Group.fromJson(jsonStr));
                    }
                }
            }
        });
    }

    /**
     * Posts an empty body to the URL from getQuitGroupUrl and reports true whenever no error comes
     * back; the response body is ignored.
     */
    public static void deleteGroup(final Context context, final NetworkCallback<Boolean> callback, String groupId) {
        String url = URLConst.getQuitGroupUrl(AgmoUser.getInstance(context).getAccessToken(), groupId);

        WebServiceHelper.postJson(context, url, "", new NetworkCallback() {
            @Override
            public void onCompleted(Exception e, Object result) {
                if (e != null) {
                    e.printStackTrace();

                    if (callback != null) {
                        // Failure passes null rather than false, so a caller that unboxes the
                        // Boolean has to check the exception first.
                        callback.onCompleted(e, null);
                    }
                } else {
                    if (callback != null) {
                        callback.onCompleted(null, true);
                    }
                }
            }
        });
    }

    /**
     * Gson serializes userNames to a JSON array of strings, so a list of two names becomes a
     * two-element array and an empty list sends [].
     */
    public static void addGroupMembers(final Context context, final NetworkCallback<Boolean> callback, String groupId, List<String> userNames) {
        String url = URLConst.getAddGroupMemberUrl(
                AgmoUser.getInstance(context).getAccessToken(), groupId);

        WebServiceHelper.postJson(
                context, url, Utils.getGson().toJson(userNames), new NetworkCallback() {
                    @Override
                    public void onCompleted(Exception e, Object result) {

                        if (e != null) {
                            e.printStackTrace();

                            if (callback != null) {
                                callback.onCompleted(e, null);
                            }
                        } else {
                            if (callback != null) {
                                callback.onCompleted(null, true);
                            }
                        }
                    }
                });
    }

    /**
     * Posts an empty body to the URL from getDeleteGroupMemberUrl for the given user and group;
     * true only means that no error was reported.
     */
    public static void updateMembership(final Context context, final NetworkCallback<Boolean> callback, String userId, String groupId) {

        String url = URLConst.getDeleteGroupMemberUrl(
                AgmoUser.getInstance(context).getAccessToken(), groupId, userId);

        WebServiceHelper.postJson(context, url, "", new NetworkCallback() {
            @Override
            public void onCompleted(Exception e, Object result) {

                if (e != null) {
                    e.printStackTrace();

                    if (callback != null) {
                        callback.onCompleted(e, null);
                    }
                } else {
                    if (callback != null) {
                        callback.onCompleted(null, true);
                    }
                }
            }
        });
    }

    /**
     * No access token is used here, because the URL is built only from showUserId, groupId and
     * page.
     */
    public static void getGroupPosts(final Context context, final NetworkCallback<List<Post>> callback, String showUserId, String groupId, int page) {

        String url = URLConst.getGroupHappeningsUrl(showUserId, groupId, page);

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
                    if (TextUtils.isEmpty(jsonStr)) {
                        list = Collections.emptyList();
                    } else {
                        list = Utils.getGson().fromJson(jsonStr, new TypeToken<ArrayList<Post>>() {
                        }.getType());

                        // ChoiceSorter reorders the choices of each decoded post in place before
                        // delivery, so callers receive sorted choices; the empty-body branch has
                        // nothing to sort.
                        int size = list.size();
                        for (int n = 0; n < size; n++) {
                            ChoiceSorter.sortChoices(list.get(n));
                        }
                    }

                    if (callback != null) {
                        callback.onCompleted(null, list);
                    }
                }
            }
        });
    }

    /**
     * pageSize is forwarded together with page, so the request states how many members one page
     * should hold.
     */
    public static void getGroupMembers(final Context context, final NetworkCallback<List<SimpleUser>> callback, String showUserId, String groupId, int page, int pageSize) {

        String url = URLConst.getGroupMembersUrl(showUserId, groupId, page, pageSize);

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
                    List<SimpleUser> list = null;
                    if (TextUtils.isEmpty(jsonStr)) {
                        list = Collections.emptyList();
                    } else {
                        list = Utils.getGson().fromJson(jsonStr, new TypeToken<ArrayList<SimpleUser>>() {
                        }.getType());
                    }

                    if (callback != null) {
                        callback.onCompleted(null, list);
                    }
                }
            }
        });
    }
}
