/*
 * Suggests a new choice for an existing post, and optionally attaches a photo to it. enqueue packs
 * the post id and the choice's JSON into an intent. onHandleIntent POSTs that JSON and parses the
 * server's choice from the reply. If the request choice had a photo, the first one is compressed
 * and uploaded to the new choice before it joins the cached post; otherwise the choice joins the
 * cached post at once. Either path sends a REFRESH broadcast when the choice is added. Progress
 * and outcomes share notification id 431.
 */
package com.zennerix.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.norrolor.AgmoUser;
import com.norrolor.ImageUtil;
import com.norrolor.NotificationHelper;
import com.norrolor.URLConst;
import com.norrolor.Utils;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.koushikdutta.ion.Response;
import com.zennerix.event.RewardEvent;
import com.zennerix.model.AgmoError;
import com.zennerix.model.Choice;
import com.zennerix.model.MyRewards;
import com.zennerix.model.Photo;
import com.zennerix.util.PostHolder;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AddChoiceService extends IntentService {

	public AddChoiceService() {
		super("createchoiceservice");
	}

	/**
	 * The choice travels as the JSON string from its toString, and onHandleIntent rebuilds it with
	 * Choice.fromJson, so those two must stay symmetric.
	 */
	public static void enqueue(final Context context, final String postId, final Choice choice) {
		final Intent intent = new Intent(context, AddChoiceService.class);
		intent.putExtra("post_id", postId);
		intent.putExtra("choice", choice.toString());
		context.startService(intent);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// Id 431 is reused by every later status notification in this flow, so each one replaces
		// the one before it.
		NotificationHelper.showNotification(getApplicationContext(), 431, "Suggesting new choice", "");
		final String auth = AgmoUser.getInstance(getApplicationContext()).getAccessToken();
		final String id = intent.getStringExtra("post_id");
		final Choice choice = Choice.fromJson(intent.getStringExtra("choice"));

		// The access token goes into the URL, not a header, so the request only carries the
		// content-type header besides the body.
		final String url = URLConst.getChoiceUrl(auth, id);

		Ion.with(getApplicationContext()).load(url)
				.setLogging("MyLogs", Log.DEBUG)
				.setHeader("Content-Type", "application/json; charset=utf-8")
				.setStringBody(choice.toString())
				.asString()
				.withResponse()
				.setCallback(new FutureCallback<Response<String>>() {
					@Override
					public void onCompleted(Exception e, Response<String> result) {
						// A transport exception and a non-200 status share one failure branch. For
						// a non-200 reply, the body is wrapped in an AgmoError so its message can
						// appear in the notification text.
						if (e != null || result.getHeaders().code() != 200) {
							String msg = "Failed to suggest";
							if (e == null) {
								e = new AgmoError(result.getResult());
								msg = "Failed : " + e.getMessage();
							}
							e.printStackTrace();
							NotificationHelper.showNotification(getApplicationContext(), 431, msg, choice.getText());
							return;
						}

						// The parsed reply supplies the server-assigned choice id that the photo
						// URL needs. It is also the object that gets added to the cached post.
						final Choice suggestedChoice = Choice.fromJson(result.getResult());
						// Only the first photo is sent, even if the choice holds more.
						if (!choice.getPhotos().isEmpty()) {

							Photo photo = choice.getPhotos().get(0);
							// A null file means uriToFile could not resolve the URI. The
							// suggestion is then reported as failed, although the choice itself
							// was already created on the server.
							File imageFile = uriToFile(photo.getImageUrl());
							if (imageFile == null) {
								NotificationHelper.showNotification(getApplicationContext(), 431, "Failed to suggest", choice.getText());
								return;
							}
							// Clears the status notification so that the progress notification
							// from the helper below is the one shown during the upload.
							NotificationHelper.cancelNotification(getApplicationContext());
							final File compressedImage = ImageUtil.compressImage(AddChoiceService.this, imageFile);
							final String url = URLConst.getChoicePhotoUrl(auth, id, suggestedChoice.getChoiceId());
							// This single helper instance tracks upload progress and is cancelled
							// in both outcomes of the upload.
							final NotificationHelper helper = new NotificationHelper(getApplicationContext());
							Ion.with(getApplicationContext()).load(url)
									.progress(new ProgressCallback() {
										@Override
										public void onProgress(long downloaded, long total) {
											helper.updateProgress(downloaded, total);
										}
									})
									.setLogging("MyLogs", Log.DEBUG)
									.setMultipartFile(compressedImage.getName(), compressedImage)
									.asString()
									.withResponse()
									.setCallback(new FutureCallback<Response<String>>() {
										@Override
										public void onCompleted(Exception e, Response<String> result) {
											// The outcome is judged the same way as for the choice
											// request, but here the helper's progress notification
											// is cancelled before the failure is shown.
											if (e != null || result.getHeaders().code() != 200) {
												String msg = "Failed to suggest";
												if (e == null) {
													e = new AgmoError(result.getResult());
													msg = "Failed : " + e.getMessage();
												}
												e.printStackTrace();
												helper.cancel();
												helper.showNotification(getApplicationContext(), 431, msg, "");
												return;
											}
											// The returned photo becomes the choice's only photo,
											// replacing whatever the request choice listed.
											Photo photo = Photo.fromJson(result.getResult());
											List<Photo> photoList = new ArrayList<Photo>(1);
											photoList.add(photo);
											suggestedChoice.setPhotos(photoList);
											// The cached post gains the choice only after its
											// photo is stored. The REFRESH broadcast then lets
											// listeners redraw from PostHolder.
											PostHolder.findByPostId(id).getChoices().add(suggestedChoice);
											helper.cancel();
											Intent refreshIntent = new Intent("com.zennerix.action.REFRESH");
											LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(refreshIntent);
											helper.showNotification(getApplicationContext(), 431, "Image upload success", "");
										}
									});
						} else {
							// Without a photo, the choice is added straight away. Tag users from
							// the request are copied onto the stored object, so they show even if
							// the reply lacked them.
							PostHolder.findByPostId(id).getChoices().add(suggestedChoice);
							if (choice.getTagUsers() != null) {
								suggestedChoice.setTagUsers(choice.getTagUsers());
							}
							NotificationHelper.showNotification(getApplicationContext(), 431, "Choice Suggested",
									choice.getText());
							Intent refreshIntent = new Intent("com.zennerix.action.REFRESH");
							LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(refreshIntent);
						}

						// This runs right after the branch above. In the photo case that is before
						// the upload finishes, so rewards from the first reply are shown whether
						// or not the upload later succeeds.
						MyRewards myRewards = suggestedChoice.getUserReward();
						Utils.showRewardToasts(getApplicationContext(), myRewards);
						// Posted sticky, so a subscriber that registers later still receives the
						// latest reward.
						EventBus.getDefault().postSticky(new RewardEvent.OnGetMyReward(myRewards));
					}
				});
	}

	/**
	 * Returns null if parsing the URI or resolving its path throws. A null path also ends here,
	 * because constructing a File from a null string throws a NullPointerException that is caught.
	 */
	private File uriToFile(String uriString) {
		File file = null;
		try {
			Uri uri = Uri.parse(uriString);
			String filePath = Utils.getRealPathFromUri(getApplicationContext(), uri);
			file = new File(filePath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return file;
	}

}
