/*
 * Follows or unfollows a user in the background through UserController, then tells the app about
 * it. startFollowing packs the flag and user id into an Intent, and onHandleIntent picks the
 * matching controller call. Both calls share one callback that broadcasts a followers update and,
 * on success, hands out rewards.
 */
package com.zennerix.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.norrolor.Utils;
import com.zennerix.controller.NetworkCallback;
import com.zennerix.controller.UserController;
import com.zennerix.event.RewardEvent;
import com.zennerix.model.MyRewards;

import de.greenrobot.event.EventBus;

public class FollowUserService extends IntentService {
	/**
	 * Broadcasts on every completion, even a failed one; reward parsing, toasts and the sticky
	 * event happen only when e is null. A sticky post keeps the event for subscribers that
	 * register later.
	 */
	private final NetworkCallback<String> followCallback = new NetworkCallback<String>() {
		public void onCompleted(java.lang.Exception e, String result) {
			Intent intent = new Intent("action_update_followers");
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
			if (e == null) {
				MyRewards rewards = Utils.parseRewards(
						getApplicationContext(), result);
				Utils.showRewardToasts(getApplicationContext(), rewards);
				EventBus.getDefault().postSticky(new RewardEvent.OnGetMyReward(rewards));
			}
		};
	};

	public FollowUserService() {
		super("followservice");
	}

	public static void startFollowing(Context context, boolean follow,
			String userId) {
		Intent intent = new Intent(context, FollowUserService.class);
		intent.putExtra("follow", follow);
		intent.putExtra("user_id", userId);
		context.startService(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Defaults to following when the extra is missing.
		boolean follow = intent.getBooleanExtra("follow", true);
		String userId = intent.getStringExtra("user_id");
		if (follow)
			UserController.followUser(getApplicationContext(), followCallback,
					userId);
		else
			UserController.unfollowUser(getApplicationContext(),
					followCallback, userId);
	}

}
