/*
 * Exception carrying a server error parsed from a JSON body with the keys ErrorCode, ErrorMessage
 * and ErrorCodeDescription.
 */
package com.zennerix.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class AgmoError extends Exception {

	private static final long serialVersionUID = -5221222343888549872L;
	private int code;
	private String message;
	private String description;

	public AgmoError() {
		super();
	}

	/**
	 * If the string isn't JSON or a key is missing, the catch logs it and the fields keep whatever
	 * was set so far, e.g. code 0 and a null message.
	 */
	public AgmoError(String str) {
		try {
			final JSONObject obj = new JSONObject(str);
			this.code = obj.getInt("ErrorCode");
			this.message = obj.getString("ErrorMessage");
			this.description = obj.getString("ErrorCodeDescription");
		} catch (JSONException e) {
			Log.wtf("AgmoERROR", "unable to parse AgmoError = " + str);
			e.printStackTrace();
		}
	}

	public int getCode() {
		return code;
	}

	@Override
	public String getMessage() {
		return message;
	}

	public String getDescription() {
		return description;
	}

}
