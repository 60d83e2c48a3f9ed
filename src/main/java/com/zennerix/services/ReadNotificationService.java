/*
 * Marks a notification as read on the server, then refetches the unread count and stores it in
 * preferences. The two controller calls are chained so the count is read only after the mark
 * request completes.
 */
package com.zennerix.services;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;

import com.norrolor.PrefUtil;
import com.zennerix.controller.NetworkCallback;
import com.zennerix.controller.NotificationController;

public class ReadNotificationService extends IntentService {

	public ReadNotificationService() {
		super("readnotiservice");
	}
	
	public static void markNotificationRead(Activity act, String id) {
		Intent intent = new Intent(act, ReadNotificationService.class);
		intent.putExtra("id", id);
		act.startService(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String id = intent.getStringExtra("id");
		NotificationController.markNotificationsRead(getApplicationContext(),
				new NetworkCallback<Boolean>() {
					@Override
					public void onCompleted(Exception e, Boolean result) {
						// Runs whether or not the mark succeeded, since e and result are not
						// checked here; the stored count is updated only when this second request
						// has no error.
						NotificationController.getUnreadCount(getApplicationContext(), new NetworkCallback<Integer>() {
							@Override
							public void onCompleted(Exception e, Integer result) {
								if (e == null) {
									PrefUtil.setNotiCount(getApplicationContext(), result);
								}
							}
						});
					}
				}, id);
	}

}
