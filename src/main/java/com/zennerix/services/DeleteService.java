/*
 * Deletes a post, a choice (optionally with one of its photos), a post comment or a choice comment
 * on the server in the background. Each static helper packs a numeric delete type and the ids into
 * an Intent and starts the service. onHandleIntent maps the type to a URL and fires an
 * asynchronous HTTP DELETE through Ion. A successful main delete is announced with a local REFRESH
 * broadcast carrying the post id last passed to deletePost, which is held in a static field shared
 * across calls.
 */
package com.zennerix.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.norrolor.AgmoUser;
import com.norrolor.URLConst;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.zennerix.model.AgmoError;

public class DeleteService extends IntentService {
	/**
	 * Written only by deletePost and read by the success callback, so it outlives a single
	 * request; for types 2 to 4 the broadcast carries whatever value an earlier deletePost call
	 * left here, or null if there was none.
	 */
	private static String deletedPostId;
	
	public DeleteService() {
		super("deleteservice");
	}
	
	public static void deletePost(Context context, String postId) {
		deletedPostId = postId;
		Intent intent = new Intent(context, DeleteService.class);
		// Type 1; onHandleIntent switches on the values 1 to 4, and extras not set for a type read
		// back as null there.
		intent.putExtra("delete_type", 1);
		intent.putExtra("post_id", postId);
		context.startService(intent);
	}
	
	public static void deleteChoicePhoto(Context context, String postId,
			String choiceId, String photoId) {
		Intent intent = new Intent(context, DeleteService.class);
		intent.putExtra("delete_type", 2);
		intent.putExtra("post_id", postId);
		intent.putExtra("choice_id", choiceId);
		intent.putExtra("photo_id", photoId);
		context.startService(intent);
	}
	
	public static void deleteComment(Context context, String postId,
			String commentId) {
		Intent intent = new Intent(context, DeleteService.class);
		intent.putExtra("delete_type", 3);
		intent.putExtra("post_id", postId);
		intent.putExtra("comment_id", commentId);
		context.startService(intent);
	}
	
	public static void deleteChoiceComment(Context context, String postId,
			String choiceId, String commentId) {
		Intent intent = new Intent(context, DeleteService.class);
		intent.putExtra("delete_type", 4);
		intent.putExtra("post_id", postId);
		intent.putExtra("choice_id", choiceId);
		intent.putExtra("comment_id", commentId);
		context.startService(intent);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String postId = intent.getStringExtra("post_id");
		String choiceId = intent.getStringExtra("choice_id");
		String photoId = intent.getStringExtra("photo_id");
		String commentId = intent.getStringExtra("comment_id");
		
		String postUrl = "";
		String extraUrl = null;
		
		String accessToken = AgmoUser.getInstance(getApplicationContext()).getAccessToken();
		// A missing extra yields -1, which lands in the default branch and throws.
		int type = intent.getIntExtra("delete_type", -1);
		switch (type) {
		case 1:
			postUrl = URLConst.getPostByIdUrl(accessToken, postId);
			break;
		case 2:
			postUrl = URLConst.getChoiceByIdUrl(accessToken, postId, choiceId);
			// A second DELETE is queued for the photo only when a photo id was given; it runs
			// alongside the choice delete, not after it.
			if (!TextUtils.isEmpty(photoId)) {
				extraUrl = URLConst.getChoicePhotoByIdUrl(accessToken, postId,
						choiceId, photoId);
			}
			break;
		case 3:
			postUrl = URLConst.getPostCommentUrl(accessToken, postId, commentId);
			break;
		case 4:
			postUrl = URLConst.getChoiceCommentUrl(accessToken, postId, choiceId, commentId);
			break;
		default:
			throw new IllegalArgumentException("delete type is not defined");
		}
		
		// Ion runs the request asynchronously, so onHandleIntent returns before any response and
		// the callback runs later.
		Ion.with(getApplicationContext())
		.load("DELETE", postUrl)
		.setLogging("MyLogs", Log.DEBUG)
		.asString()
		.withResponse()
		.setCallback(new FutureCallback<Response<String>>() {
			@Override
			public void onCompleted(Exception e, Response<String> result) {
				// Only status 200 counts as success; any other code, even another 2xx, goes to the
				// error branch, where the response body is wrapped in an AgmoError and printed.
				if (e == null && result.getHeaders().code() == 200) {
					Intent intent = new Intent("com.zennerix.action.REFRESH");
					intent.putExtra("from_delete_service", true);
					intent.putExtra("POST_DELETED", deletedPostId);
					LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
				} else {
					if (e == null) e = new AgmoError(result.getResult());
					e.printStackTrace();
				}
			}
		});
		
		// The outcome of this photo delete is only logged; it never sends a broadcast.
		if (!TextUtils.isEmpty(extraUrl)) {
			Ion.with(getApplicationContext())
			.load("DELETE", extraUrl)
			.setLogging("MyLogs", Log.DEBUG)
			.asString()
			.withResponse()
			.setCallback(new FutureCallback<Response<String>>() {
				@Override
				public void onCompleted(Exception e, Response<String> result) {
					if (e == null && result.getHeaders().code() == 200) {
						return;
					} else {
						if (e == null) e = new AgmoError(result.getResult());
						e.printStackTrace();
					}
				}
			});
		}
	}
}
