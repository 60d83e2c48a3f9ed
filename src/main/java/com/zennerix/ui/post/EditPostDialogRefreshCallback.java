package com.zennerix.ui.post;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.zennerix.controller.NetworkCallback;
import com.zennerix.model.Post;

/**
 * Callers pass the application context, so a pending request does not hold on to the dialog's
 * context.
 */
final class EditPostDialogRefreshCallback implements NetworkCallback {

  final Context applicationContext;

  EditPostDialogRefreshCallback(Context context) {
    applicationContext = context;
  }

  @Override public final void onCompleted(Exception e, Object o) {
    Post pp = (Post) o;
    // An error or a null result is dropped without telling the user.
    if (e != null || pp == null) {
      //noop
    } else {
      //refresh list
      Intent refreshIntent = new Intent("com.zennerix.action.REFRESH");
      LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(refreshIntent);
    }
  }
}
