/*
 * Cancels, rejects or accepts a request concerning a user in the background, then broadcasts a
 * followers update. respondToUserRequest packs two flags and the user id into an Intent, and
 * onHandleIntent turns the flags into one of three UserController calls.
 */
package com.zennerix.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.zennerix.controller.NetworkCallback;
import com.zennerix.controller.UserController;

public class RequestUserService extends IntentService {
	/**
	 * Broadcasts on every completion, ignoring both the error and the result.
	 */
	private final NetworkCallback<Boolean> requestCallback = new NetworkCallback<Boolean>() {
		public void onCompleted(java.lang.Exception e, Boolean result) {
			Intent intent = new Intent("action_update_followers");
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
		};
	};

	public RequestUserService() {
		super("requestservice");
	}

	public static void respondToUserRequest(Context context,
			boolean reject, String userId, boolean isCancel) {
		Intent intent = new Intent(context, RequestUserService.class);
		intent.putExtra("cancel", isCancel);
		intent.putExtra("reject", reject);
		intent.putExtra("user_id", userId);
		context.startService(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		boolean cancel = intent.getBooleanExtra("cancel", false);
		boolean reject = intent.getBooleanExtra("reject", false);
		String userId = intent.getStringExtra("user_id");
		// cancel wins over reject: cancel=true with reject=true cancels, and both false accepts.
		if (cancel)
			UserController.cancelRequest(getApplicationContext(),
					requestCallback, userId);
		else
			if (reject)
				UserController.rejectRequest(getApplicationContext(),
						requestCallback, userId);
			else
				UserController.acceptRequest(getApplicationContext(),
						requestCallback, userId);
	}

}
