/*
 * Covers the notification endpoints: it lists notifications, marks one or all as read, fetches the
 * unread count and reads the notification settings. Each request is a GET built from the AgmoUser
 * access token and sent through WebServiceHelper to the caller's NetworkCallback. Replies that
 * wrap a value in a Result field are parsed with org.json. The unread count is also stored through
 * PrefUtil, and errors are printed and forwarded with a null result.
 */
package com.zennerix.controller;

import android.content.Context;
import android.text.TextUtils;

import com.norrolor.AgmoUser;
import com.norrolor.PrefUtil;
import com.norrolor.URLConst;
import com.norrolor.Utils;
import com.norrolor.WebServiceHelper;
import com.google.gson.reflect.TypeToken;
import com.zennerix.model.Notification;
import com.zennerix.model.NotificationSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationController {

    public static void getNotifications(final Context context, final NetworkCallback<List<Notification>> callback) {
        String url = URLConst.getNotificationListUrl(AgmoUser.getInstance(context).getAccessToken());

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

                    List<Notification> list = null;
                    // A null or zero-length body gives an immutable empty list.
                    if (TextUtils.isEmpty(jsonStr)) {
                        list = Collections.emptyList();
                    } else {
                        list = Utils.getGson().fromJson(jsonStr, new TypeToken<ArrayList<Notification>>() {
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
     * A null or empty notificationId selects the read-all endpoint; any other value marks only
     * that one notification.
     */
    public static void markNotificationsRead(final Context context, final NetworkCallback<Boolean> callback, String notificationId) {
        String accessToken = AgmoUser.getInstance(context).getAccessToken();

        String url = null;

        if (TextUtils.isEmpty(notificationId)) {
            url = URLConst.getReadAllNotificationsUrl(accessToken);
        } else {
            url = URLConst.getReadNotificationUrl(accessToken, notificationId);
        }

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

                    // The flag starts as false, so a body that is not JSON or has no boolean
                    // Result is reported as false with no error.
                    boolean isSuccess = false;

                    try {
                        JSONObject jo = new JSONObject(jsonStr);
                        isSuccess = jo.getBoolean("Result");
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }

                    if (callback != null) {
                        callback.onCompleted(null, isSuccess);
                    }
                }
            }
        });
    }

    /**
     * The Result field of the reply is read as the number of unread notifications.
     */
    public static void getUnreadCount(final Context context, final NetworkCallback<Integer> callback) {
        String url = URLConst.getUnreadNotificationsUrl(AgmoUser.getInstance(context).getAccessToken());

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
                    // A missing or unparsable Result leaves count at 0; for example, a body of {}
                    // is reported as zero unread rather than as an error.
                    int count = 0;
                    try {
                        JSONObject jo = new JSONObject(jsonStr);
                        count = jo.getInt("Result");
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }

                    // The count is stored before the callback runs, including the 0 from a failed
                    // parse, so the stored value matches what the caller receives.
                    PrefUtil.setNotiCount(context, count);

                    if (callback != null) {
                        callback.onCompleted(null, count);
                    }
                }
            }
        });
    }

    public static void getNotificationSettings(final Context context, final NetworkCallback<NotificationSettings> callback) {
        String url = URLConst.getNotificationSettingsUrl(AgmoUser.getInstance(context).getAccessToken());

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
                    // Gson maps the whole body onto the NotificationSettings fields, with no
                    // Result wrapper, unlike the unread count.
                    NotificationSettings settings = Utils.getGson().fromJson(jsonStr, NotificationSettings.class);

                    if (callback != null) {
                        callback.onCompleted(null, settings);
                    }
                }
            }
        });
    }

}
