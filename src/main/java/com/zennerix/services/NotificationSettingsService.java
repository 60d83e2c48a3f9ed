/*
 * Sends the user's two notification preferences to the server in the background. updateSettings
 * starts the service with both flags. onHandleIntent encodes them with the access token into the
 * request URL and fires it through Ion; a successful answer is ignored and failures are only
 * logged.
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

public class NotificationSettingsService extends IntentService {

	public NotificationSettingsService() {
		super("NotificationSettingsService");
	}

	public static void updateSettings(Context context, boolean forPostOwner,
			boolean forThirdParty) {
		Context applicationContext = context.getApplicationContext();
		Intent intent = new Intent(applicationContext,
				NotificationSettingsService.class);
		intent.putExtra("postowner", forPostOwner);
		intent.putExtra("thirdparty", forThirdParty);
		applicationContext.startService(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Missing extras default to true, so an intent without flags sends both values as true.
		boolean forPostOwner = intent.getBooleanExtra("postowner", true);
		boolean forThirdParty = intent.getBooleanExtra("thirdparty", true);
		AgmoUser user = AgmoUser.getInstance(getApplicationContext());
		String postUrl = URLConst.getNotificationSettingsUpdateUrl(
				user.getAccessToken(), forPostOwner, forThirdParty);

		Ion.with(getApplicationContext()).load(postUrl)
				.setLogging("MyLogs", Log.DEBUG).setStringBody("").asString()
				.withResponse()
				.setCallback(new FutureCallback<Response<String>>() {
					@Override
					public void onCompleted(Exception e, Response<String> result) {
						// Only status 200 is treated as success; anything else prints an AgmoError
						// built from the response body, and the caller is never told.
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
