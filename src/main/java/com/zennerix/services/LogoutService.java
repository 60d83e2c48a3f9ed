/*
 * Logs the user out by clearing local session state first and then notifying the server
 * asynchronously. logout starts the service and immediately sends the UI back to the splash
 * screen, finishing the calling Activity, so the cleanup and the server call run without the user
 * waiting.
 */
package com.zennerix.services;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.norrolor.AgmoUser;
import com.norrolor.BaseFbLogoutListener;
import com.norrolor.PrefUtil;
import com.norrolor.URLConst;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.zennerix.SplashScreenActivity;
import com.zennerix.controller.Twitter11;
import com.zennerix.model.AgmoError;
import com.zennerix.util.FollowHolder;
import com.zennerix.util.PostHolder;
import com.sromku.simple.fb.SimpleFacebook;

public class LogoutService extends IntentService {

	public LogoutService() {
		super("logoutservice");
	}
	
	public static void logout(Activity act) {
		Intent intent = new Intent(act, LogoutService.class);
		act.startService(intent);
		
		Intent i = new Intent(act, SplashScreenActivity.class);
		act.startActivity(i);
		act.finish();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Built before the session is cleared below, because the stored access token is what the
		// logout URL needs.
		String postUrl = URLConst.getLogoutUrl(AgmoUser.getInstance(getApplicationContext()).getAccessToken());
		
		// Clear the stored session
		AgmoUser user = AgmoUser.getInstance(getApplicationContext());
		// Local state is wiped whatever the server later answers: the token preference is blanked,
		// and the cached singleton and its user are dropped.
		PrefUtil.saveString(user.context, "token", "");
		AgmoUser.instance = null;
		user.user = null;
		
		// FB related
		SimpleFacebook mSimpleFacebook = SimpleFacebook.getInstance();
		if (mSimpleFacebook != null && mSimpleFacebook.isLogin()) {
			mSimpleFacebook.logout(new BaseFbLogoutListener());
		}
		// Twitter
		SharedPreferences.Editor editor = new Twitter11(user.context).prefs.edit();
		// A null value removes the key; commit writes synchronously before the holders are
		// cleared.
		editor.putString("oauth_token", null);
		editor.putString("oauth_token_secret", null);
		editor.commit();
		PostHolder.clear();
		FollowHolder.clear();
		
		Ion.with(getApplicationContext())
		.load(postUrl)
		.setLogging("MyLogs", Log.DEBUG)
		.setStringBody("")
		.asString()
		.withResponse()
		.setCallback(new FutureCallback<Response<String>>() {
			@Override
			public void onCompleted(Exception e, Response<String> result) {
				// Server failures are only logged; by this point the user is already logged out
				// locally.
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
