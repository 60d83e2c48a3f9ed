/*
 * Handles the result of saving an edited post. An error or a null result shows a toast with the
 * error message; otherwise it broadcasts the local REFRESH action so lists reload.
 */
package com.zennerix.ui.post;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.norrolor.ErrorUtil;
import com.zennerix.controller.NetworkCallback;
import com.zennerix.model.Post;

final class EditPostDialogRefreshCallback implements NetworkCallback {

  /**
   * The callback outlives the dialog, so it keeps only the context it is given; EditPostDialog
   * passes the application context.
   */
  final Context applicationContext;

  EditPostDialogRefreshCallback(Context context) {
    applicationContext = context;
  }

  @Override public final void onCompleted(Exception e, Object o) {
    // The result must be a Post or null; any other type fails this cast.
    Post pp = (Post) o;
    // A failed save is told with a toast, since the dialog is gone by now.
    if (e != null || pp == null) {
      Toast.makeText(applicationContext, ErrorUtil.getErrorMessage(e), Toast.LENGTH_SHORT).show();
    } else {
      //refresh list
      Intent refreshIntent = new Intent("com.zennerix.action.REFRESH");
      LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(refreshIntent);
    }
  }
}
