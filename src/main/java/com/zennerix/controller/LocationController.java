/*
 * Returns the country list and the state list for a country. Countries come from the PrefUtil
 * cache when it is non-empty; otherwise they are fetched through WebServiceHelper, and the raw
 * JSON is saved back after a successful parse. States are fetched for the given country code on
 * every call and are never cached. Request errors are answered with an empty list together with
 * the exception instead of null.
 */
package com.zennerix.controller;

import android.content.Context;
import android.text.TextUtils;

import com.norrolor.PrefUtil;
import com.norrolor.URLConst;
import com.norrolor.Utils;
import com.norrolor.WebServiceHelper;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.zennerix.model.Country;
import com.zennerix.model.State;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocationController {

    public static void getCountries(final Context context, final NetworkCallback<List<Country>> callback) {
    	// A non-empty cache skips the request, so in that case the callback runs before this
    	// method returns.
    	ArrayList<Country> countries = PrefUtil.getCountries(context);
    	
    	if (!countries.isEmpty()) {
    		callback.onCompleted(null, countries);
    	} else {
	        WebServiceHelper.get(context, URLConst.getCountriesUrl(), new NetworkCallback() {
	            @Override
	            public void onCompleted(Exception e, Object result) {
	
	                String jsonStr = (String) result;
	
	                if (e != null) {
	                    e.printStackTrace();
	
	                    if (callback != null) {
	                        // Errors return an empty list rather than null, so callers can iterate
	                        // the result without a null check.
	                        callback.onCompleted(e, Collections.emptyList());
	                    }
	                } else {
	                    List<Country> list = null;
	                    if (TextUtils.isEmpty(jsonStr)) {
	                        list = Collections.emptyList();
	                    } else {
	                    	// The raw JSON is stored once it parses so the next call is served
	                    	// from the cache. An empty response is not stored, so it is fetched
	                    	// again next time.
	                    	try {
	                            list = Utils.getGson().fromJson(jsonStr, new TypeToken<ArrayList<Country>>() {}.getType());
	                    	} catch (JsonParseException ex) {
	                    	    ex.printStackTrace();
	                    	    if (callback != null) {
	                    	        callback.onCompleted(ex, Collections.emptyList());
	                    	    }
	                    	    return;
	                    	}
	                    	PrefUtil.saveCountry(context, jsonStr);
	                    }
	
	                    if (callback != null) {
	                        callback.onCompleted(null, list);
	                    }
	                }
	            }
	        });
    	}
    }

    /**
     * countryCode is passed straight to URLConst, and because nothing is cached each call makes a
     * new request.
     */
    public static void getStates(final Context context, final NetworkCallback<List<State>> callback, String countryCode) {
        WebServiceHelper.get(context, URLConst.getStatesUrl(countryCode), new NetworkCallback() {
            @Override
            public void onCompleted(Exception e, Object result) {

                String jsonStr = (String) result;

                if (e != null) {
                    e.printStackTrace();

                    if (callback != null) {
                        callback.onCompleted(e, Collections.emptyList());
                    }
                } else {
                    List<State> list = null;
                    if (TextUtils.isEmpty(jsonStr)) {
                        list = Collections.emptyList();
                    } else {
                        list = Utils.getGson().fromJson(jsonStr, new TypeToken<ArrayList<State>>() {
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
