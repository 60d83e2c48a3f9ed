/*
 * Bookmarks or unbookmarks a post on a worker thread. requestBookmark packs the flag and post id
 * into an intent. onHandleIntent picks the matching URL and fires one request. Failures are only
 * printed, with no retry or user notice.
 */
package com.zennerix.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.norrolor.AgmoUser;
import com.norrolor.URLConst;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.zennerix.model.AgmoError;

public class BookmarkService extends IntentService {

	public BookmarkService() {
		super("bookmarkservice");
	}

	public static void requestBookmark(final Context context,
			boolean bookmark, String post_id) {
		final Intent intent = new Intent(context, BookmarkService.class);
		intent.putExtra("bookmark", bookmark);
		intent.putExtra("post_id", post_id);
		context.startService(intent);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// If the extra is missing, the default of true makes the request a bookmark.
		boolean bookmark = intent.getBooleanExtra("bookmark", true);
		String postId = intent.getStringExtra("post_id");
		final String acc = AgmoUser.getInstance(getApplicationContext())
				.getAccessToken();
		String url = null;
		if (bookmark) {
			url = URLConst.getBookmarkPostUrl(acc, postId);
		}
		else {
			url = URLConst.getUnbookmarkPostUrl(acc, postId);
		}
		Ion.with(getApplicationContext()).load(url)
				.setLogging("MyLogs", Log.DEBUG).asString().withResponse()
				.setCallback(new FutureCallback<Response<String>>() {
					@Override
					public void onCompleted(Exception e,
							Response<String> result) {
						// A non-200 reply has its body wrapped in an AgmoError solely so that it
						// can be printed like an exception.
						if (e != null || result.getHeaders().code() != 200) {
							if (e == null) {
								e = new AgmoError(result.getResult());
							}
							e.printStackTrace();
						}
					}
				});
	}

}
