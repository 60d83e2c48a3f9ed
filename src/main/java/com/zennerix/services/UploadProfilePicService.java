/*
 * Uploads a new profile picture in the background. The given file is compressed and sent as a
 * multipart body through Ion, while a progress notification tracks the transfer. On success the
 * returned photo URL is written into the cached user before a full profile refresh is started;
 * failures only cancel the progress notification and log the error.
 */
package com.zennerix.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.norrolor.AgmoUser;
import com.norrolor.ImageUtil;
import com.norrolor.NotificationHelper;
import com.norrolor.URLConst;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;
import com.zennerix.model.AgmoError;
import com.zennerix.model.User;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadProfilePicService extends IntentService {

	public UploadProfilePicService() {
		super("uploadmypicservice");
	}
	
	public static void uploadProfilePic(Context context, String absPath) {
		Intent intent = new Intent(context, UploadProfilePicService.class);
		intent.putExtra("path", absPath);
		context.startService(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final NotificationHelper notificationHelper = new NotificationHelper(getApplicationContext());
		
		String postUrl = URLConst.getAccountPhotoUrl(AgmoUser.getInstance(
				getApplicationContext()).getAccessToken());
		
		Bundle extras = intent.getExtras();
		// The path extra is required: a missing extra gives null here, and the File constructor
		// throws NullPointerException.
		String photoFilePath = extras.getString("path");
		File input = new File(photoFilePath);
		// The compressed file, not the original, is what gets uploaded, and its file name is used
		// as the multipart part name.
		File result = ImageUtil.compressImage(this, input);
		Builders.Any.M multipart = Ion.with(getApplicationContext()).load(postUrl)
				.progress(new ProgressCallback() {
					@Override
					public void onProgress(long downloaded, long total) {
						notificationHelper.updateProgress(downloaded, total);
					}
				})
				.setMultipartFile(result.getName(), result);
		multipart.asString().withResponse()
				.setCallback(new FutureCallback<Response<String>>() {
					@Override
					public void onCompleted(Exception e, Response<String> result) {
						if (e == null && result.getHeaders().code() == 200) {
							notificationHelper.cancel();
							
							try {
								// Expects a JSON object whose Result field holds the new photo
								// URL; the cached user is updated in place and saved back through
								// setUser.
								JSONObject jobj = new JSONObject(result.getResult());
								String photoUrl = jobj.getString("Result");
								User user = AgmoUser.getInstance(getApplicationContext()).getUser();
								user.getUserProfile().setPhotoUrl(photoUrl);
								AgmoUser.getInstance(getApplicationContext()).setUser(user);
								
								NotificationHelper.showNotification(getApplicationContext(),
										7654, "Profile picture updated", "");
							} catch (JSONException ex) {
								ex.printStackTrace();
							}
							
							// Runs even if the JSON could not be parsed, so the profile is still
							// refetched and listeners are notified through ProfileService.
							ProfileService.startRefresh(getApplicationContext());
							
						} else {
							if (e == null) e = new AgmoError(result.getResult());
							e.printStackTrace();
							notificationHelper.cancel();
						}
					}
				});
	}

}
