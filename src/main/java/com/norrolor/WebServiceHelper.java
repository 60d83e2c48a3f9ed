/*
 * Sends HTTP requests through Ion and returns the response body as a String through a
 * NetworkCallback, with GET, JSON POST, JSON PUT and DELETE variants. Every variant counts a
 * request as successful only when Ion reports no exception and the status code is 200; the
 * callback then gets (null, body). Otherwise it gets either the transport exception or an
 * AgmoError built from the response body, with a null result. Only the GET variant reacts to the
 * error itself, logging the user out on error code 5. The callback may be null, in which case the
 * outcome is dropped.
 */
package com.norrolor;

import android.app.Activity;
import android.content.Context;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.zennerix.controller.NetworkCallback;
import com.zennerix.model.AgmoError;
import com.zennerix.services.LogoutService;

public class WebServiceHelper {
    /**
     * No-cache header asks intermediaries for a fresh response on every call.
     */
    public static void get(final Context context, final String url, final NetworkCallback<String> callback) {
        Ion.with(context)
            .load(url)
            .setHeader("Cache-Control", "no-cache")
            .setLogging("WebServiceLog", Log.DEBUG)
            .asString()
            .withResponse()
            .setCallback(new FutureCallback<Response<String>>() {
                
                @Override
                public void onCompleted(Exception e, Response<String> response) {
                    // The response is read only when no exception occurred, because Ion may supply
                    // no response on failure.
                    if ((e == null) && (response.getHeaders().code() == 200)) {
                        // success
                        if (callback != null) {
                            callback.onCompleted(null, response.getResult());
                        }
                    } else {
                        // errors processing
                        Exception ex = e;
                        if (e == null) {
                            // A non-200 reply without a transport error is turned into an
                            // AgmoError built from the body text, so callers receive a single
                            // error type for server failures.
                            ex = new AgmoError(response.getResult());
                        }

                        if (ex instanceof AgmoError) {
                            AgmoError agmoError = (AgmoError) ex;

                            // error code 5 logs the user out
                            if (agmoError.getCode() == 5 && context != null && context instanceof ActionBarActivity) {
                                // Logout is triggered only when the context is an
                                // ActionBarActivity, which makes the cast to Activity hold; other
                                // contexts just receive the error.
                                LogoutService.logout((Activity) context);
                            }
                        }

                        if (callback != null) {
                            callback.onCompleted(ex, null);
                        }
                    }
                }
            });
    }

    /**
     * Sends data as a JSON body with a UTF-8 content type. Error handling matches get, except that
     * no logout check is made.
     */
    public static void postJson(final Context context, final String url, String data, final NetworkCallback<String> callback) {
        Ion.with(context)
          .load(url)
          .setHeader("Content-Type", "application/json; charset=utf-8")
          .setLogging("WebServiceLog", Log.DEBUG)
          .setStringBody(data)
          .asString()
          .withResponse()
          .setCallback(new FutureCallback<Response<String>>() {
              
              @Override
              public void onCompleted(Exception e, Response<String> response) {
                  if ((e == null) && (response.getHeaders().code() == 200)) {
                      // success
                      if (callback != null) {
                          callback.onCompleted(null, response.getResult());
                      }
                  } else {
                      // errors processing
                      Exception ex = e;
                      if (e == null) {
                          ex = new AgmoError(response.getResult());
                      }
                      if (callback != null) {
                          callback.onCompleted(ex, null);
                      }
                  }
              }
          });
    }

    /**
     * Same as postJson but uses the PUT method, with identical success and error rules.
     */
    public static void putJson(final Context context, final String url, String data, final NetworkCallback<String> callback) {
        Ion.with(context)
                .load("PUT", url)
                .setHeader("Content-Type", "application/json; charset=utf-8")
                .setLogging("WebServiceLog", Log.DEBUG)
                .setStringBody(data)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {

                    @Override
                    public void onCompleted(Exception e, Response<String> response) {
                        if ((e == null) && (response.getHeaders().code() == 200)) {
                            // success
                            if (callback != null) {
                                callback.onCompleted(null, response.getResult());
                            }
                        } else {
                            // errors processing
                            Exception ex = e;
                            if (e == null) {
                                ex = new AgmoError(response.getResult());
                            }
                            if (callback != null) {
                                callback.onCompleted(ex, null);
                            }
                        }
                    }
                });
    }

    /**
     * Sends a DELETE with no body or extra headers; success still requires status 200, so any
     * other status reaches the callback as an AgmoError.
     */
    public static void deleteRequest(final Context context, final String url, final NetworkCallback<String> callback) {
        Ion.with(context)
                .load("DELETE", url)
                .setLogging("WebServiceLog", Log.DEBUG)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {

                    @Override
                    public void onCompleted(Exception e, Response<String> response) {
                        if ((e == null) && (response.getHeaders().code() == 200)) {
                            // success
                            if (callback != null) {
                                callback.onCompleted(null, response.getResult());
                            }
                        } else {
                            // errors processing
                            Exception ex = e;
                            if (e == null) {
                                ex = new AgmoError(response.getResult());
                            }
                            if (callback != null) {
                                callback.onCompleted(ex, null);
                            }
                        }
                    }
                });
    }
}
