/*
 * Refreshes the current user's data from the server in the background through AccountController.
 * When that succeeds, it sends a local refresh_profile broadcast with no extras.
 */
package com.zennerix.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.zennerix.controller.AccountController;
import com.zennerix.controller.NetworkCallback;
import com.zennerix.model.User;

public class ProfileService extends IntentService {

	public ProfileService() {
		super("profileservice");
	}
	
	public static void startRefresh(Context context) {
		Intent intent = new Intent(context, ProfileService.class);
		context.startService(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AccountController.fetchCurrentUser(getApplicationContext(),
				new NetworkCallback<User>() {
					@Override
					public void onCompleted(Exception e, com.zennerix.model.User result) {
						// Both a null error and a non-null user are required; otherwise nothing is
						// sent.
						if (e == null && result != null) {
							Intent intent = new Intent("refresh_profile");
							LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
						}
					}
				});
	}

}
