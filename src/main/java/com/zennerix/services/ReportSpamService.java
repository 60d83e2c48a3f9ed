/*
 * Reports a post or a user as spam in the background. Both entry points start the same service
 * with a reason, and onHandleIntent routes the report by which id extra is present.
 */
package com.zennerix.services;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.zennerix.controller.PostController;
import com.zennerix.controller.UserController;

public class ReportSpamService extends IntentService {

	public ReportSpamService() {
		super("reportspamservice");
	}
	
	public static void reportPostSpam(Activity activity, String postId, String reason) {
		Intent intent = new Intent(activity, ReportSpamService.class);
		intent.putExtra("post_id", postId);
		intent.putExtra("reason", reason);
		activity.startService(intent);
	}
	
	public static void reportUserSpam(Activity activity, String userId, String reason) {
		Intent intent = new Intent(activity, ReportSpamService.class);
		intent.putExtra("user_id", userId);
		intent.putExtra("reason", reason);
		activity.startService(intent);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String postId = intent.getStringExtra("post_id");
		String userId = intent.getStringExtra("user_id");
		String reason = intent.getStringExtra("reason");
		// The user id decides the branch: when it is null or empty the post is reported, so
		// reportUserSpam with an empty id ends up calling reportPost with a null post id.
		if (TextUtils.isEmpty(userId))
			PostController.reportPost(getApplicationContext(), postId, reason);
		else
			UserController.reportUser(getApplicationContext(), userId, reason);
	}

}
