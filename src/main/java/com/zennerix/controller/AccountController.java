/*
 * Each static method builds an endpoint URL, most of them from the access token held by the
 * AgmoUser singleton, and sends one asynchronous request through WebServiceHelper. It then passes
 * the outcome to the caller's NetworkCallback. The inner callbacks receive the response body as an
 * Object and cast it to String before parsing it. The profile fetch, the profile save and the
 * privacy update parse the body into a User and store it on AgmoUser before notifying the caller,
 * so the singleton already holds the new user when the callback runs. On a request error the stack
 * trace is printed and the caller gets the exception.
 */
package com.zennerix.controller;

import android.content.Context;

import com.norrolor.AgmoUser;
import com.norrolor.URLConst;
import com.norrolor.WebServiceHelper;
import com.zennerix.model.User;
import com.zennerix.model.UserProfile;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountController {

    /**
     * A null callback is allowed and only skips the notification; the parsed user is still stored
     * on AgmoUser.
     */
    public static void fetchCurrentUser(final Context context, final NetworkCallback<User> callback) {
        String url = URLConst.getAccountProfileUrl(
                AgmoUser.getInstance(context).getAccessToken());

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
                    // The stored user is replaced only on success, so an error leaves the previous
                    // AgmoUser state as it was.
                    User user = User.fromJson(jsonStr);
                	AgmoUser.getInstance(context).setUser(user);
                    
                    if (callback != null) {
                        callback.onCompleted(null, user);
                    }
                }
            }
        });
    }

    /**
     * The PUT body is whatever UserProfile.toString returns, and the URL is keyed by the userId
     * argument rather than by the access token.
     */
    public static void saveProfile(final Context context, final NetworkCallback<User> callback, String userId, UserProfile userInfo) {
        
        String url = URLConst.getProfileUrl(userId);

        WebServiceHelper.putJson(context, url, userInfo.toString(), new NetworkCallback() {
            @Override
            public void onCompleted(Exception e, Object result) {

                String jsonStr = (String) result;

                if (e != null) {
                    e.printStackTrace();

                    if (callback != null) {
                        callback.onCompleted(e, null);
                    }
                } else {
                    User user = User.fromJson(jsonStr);
                	AgmoUser.getInstance(context).setUser(user);
                    
                    if (callback != null) {
                        callback.onCompleted(null, user);
                    }
                }
            }
        });
    }
    
    public static void changePassword(final Context context, final NetworkCallback<Boolean> callback, String oldPassword, String newPassword) {
        String url = URLConst.getChangePasswordUrl(
                AgmoUser.getInstance(context).getAccessToken());
        
        // If a put fails, the exception is only printed and the request still goes out with
        // whatever fields were added.
        JSONObject jo = new JSONObject();
        try {
			jo.put("OldPassword", oldPassword);
            jo.put("NewPassword", newPassword);
		} catch (JSONException e) {
			e.printStackTrace();
		}

        WebServiceHelper.postJson(context, url, jo.toString(), new NetworkCallback() {
            @Override
            public void onCompleted(Exception e, Object result) {

                if (e != null) {
                    e.printStackTrace();

                    if (callback != null) {
                        // The boolean only reflects whether the transport reported an error,
                        // because the response body is never read.
                        callback.onCompleted(e, false);
                    }
                } else {
                    if (callback != null) {
                        callback.onCompleted(null, true);
                    }
                }
            }
        });
    }

    public static void checkAccountStatus(final Context context, final NetworkCallback<Boolean> callback) {
        String url = URLConst.getCompleteAccountUrl(
            AgmoUser.getInstance(context).getAccessToken());
        
        // Sends a DELETE and reports the boolean Result field of the JSON reply.
        WebServiceHelper.deleteRequest(context, url, new NetworkCallback() {
            @Override
            public void onCompleted(Exception e, Object result) {

                String jsonStr = (String) result;

                if (e != null) {
                    e.printStackTrace();

                    if (callback != null) {
                        callback.onCompleted(e, null);
                    }
                } else {
                	// If the body is not a JSON object or lacks a boolean Result, it is reported
                	// as false with a null error, so callers cannot tell it apart from a real
                	// false.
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
     * The status flag is encoded into the URL, and the PUT body is empty.
     */
    public static void refreshUser(final Context context, final NetworkCallback<User> callback, boolean status) {
        String url = URLConst.getPrivacyUrl(
                AgmoUser.getInstance(context).getAccessToken(), status);
        
        WebServiceHelper.putJson(context, url, "", new NetworkCallback() {
        	
            @Override
            public void onCompleted(Exception e, Object result) {
                String jsonStr = (String) result;
            	
                if (e != null) {
                    e.printStackTrace();

                    if (callback != null) {
                        callback.onCompleted(e, null);
                    }
                } else {
                    User user = User.fromJson(jsonStr);
                	AgmoUser.getInstance(context).setUser(user);
                    
                	// The value passed on is read back from AgmoUser after setUser, rather than
                	// being the freshly parsed object.
                	User userB = AgmoUser.getInstance(context).getUser();

                    if (callback != null) {
                        callback.onCompleted(null, userB);
                    }
                }
            }
        });
    }
}
