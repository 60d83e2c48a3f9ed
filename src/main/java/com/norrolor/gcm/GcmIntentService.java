/*
 * Turns incoming GCM intents into status-bar notifications. onHandleIntent reads the message type
 * and routes it. Send-error and deleted types post the raw extras as text and open MainActivity.
 * Ordinary messages go through sendPollbookNotification, which asks generateIntent for a target
 * activity based on the NotificationType code. It then wraps that activity in a back stack before
 * posting. Every notification is posted under the same NOTIFICATION_ID, so a new one replaces
 * whatever this service showed before.
 */
package com.norrolor.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import com.norrolor.AgmoEnum;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zennerix.R;
import com.zennerix.model.SimpleUser;
import com.zennerix.ui.MainActivity;
import com.zennerix.ui.group.GroupHapenningActivity;
import com.zennerix.ui.profile.ProfileActivity;
import com.zennerix.ui.wall.HappeningDetailActivity;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a partial wake
 * lock for this service while the service does its work. When the service is finished, it calls
 * {@code completeWakefulIntent()} to release the wake lock.
 */
public class GcmIntentService extends IntentService {
  /**
   * A single fixed id for every notify call, so the status bar holds at most one notification from
   * this service.
   */
  public static final int NOTIFICATION_ID = 1;
  NotificationCompat.Builder builder;

  public static final String TAG = "GCM";

  public GcmIntentService() {
    super("GcmIntentService");
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    final Bundle extras = intent.getExtras();

    final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
    // The getMessageType() intent parameter must be the intent you received in your BroadcastReceiver.
    final String messageType = gcm.getMessageType(intent);

    // An empty bundle skips all branches, and only the wake lock is released; message types not
    // listed fall through the same way.
    if (!extras.isEmpty()) { // has effect of unparcelling Bundle
      /*
       * Filter messages based on message type. Any message type not handled here is ignored.
       */
      if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
        sendGCMNotification("Send error: " + extras.toString());
      } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
        sendGCMNotification("Deleted messages on server: " + extras.toString());
      } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
        sendPollbookNotification(extras);
      }
    }
    // Release the wake lock provided by the WakefulBroadcastReceiver.
    GcmBroadcastReceiver.completeWakefulIntent(intent);
  }

  private void displayNotification(PendingIntent i, String text) {
    // The large icon cast requires R.drawable.ab_icon to resolve to a BitmapDrawable, otherwise it
    // throws ClassCastException. BigTextStyle lets long text expand, and auto-cancel removes the
    // notification when it is tapped.
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
        .setSmallIcon(R.drawable.ab_icon)
        .setLargeIcon(((BitmapDrawable) getResources().getDrawable(R.drawable.ab_icon)).getBitmap())
        .setContentTitle(getResources().getString(R.string.app_name))
        .setContentText(text)
        .setContentIntent(i)
        .setTicker(text)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
        .setAutoCancel(true)
        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);

    final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.notify(NOTIFICATION_ID, builder.build());
  }

  // Put the message into a notification and post it.
  private void sendGCMNotification(final String text) {
    final Intent intent = new Intent(this, MainActivity.class);
    // Request code 999 with FLAG_CANCEL_CURRENT cancels any earlier pending intent with that code,
    // so only the newest one stays valid.
    final PendingIntent i = PendingIntent.getActivity(this, 999, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    displayNotification(i, text);
  }

  private static final String KEY_TITLE = "Title";

  private void sendPollbookNotification(Bundle bundle) {
    // May be null when the message has no Title, which leaves the notification without body text.
    final String text = bundle.getString(KEY_TITLE);
    final PendingIntent i;
    Intent intent = generateIntent(bundle);
    // generateIntent returns null when NotificationType is missing or empty; in that case nothing
    // is posted.
    if (intent != null) {
      final TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
      stackBuilder.addNextIntentWithParentStack(intent);
      // The stack adds the target's declared parent activities, so Back from the opened screen
      // walks up that chain instead of leaving the app.
      i = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);
      displayNotification(i, text);
    }
  }

  private static final String KEY_NOTIFICATION_TYPE = "NotificationType";
  private static final String KEY_SUB_ID = "SubId";
  private static final String KEY_RELATED_ID = "RelatedId";

  private Intent generateIntent(Bundle bundle) {
    final String notificationTypeStr = bundle.getString(KEY_NOTIFICATION_TYPE);
    Intent intent = null;
    if (!TextUtils.isEmpty(notificationTypeStr)) {
      // The code arrives as a decimal string, for example "3" becomes 3 and is passed to fromCode;
      // a non-numeric value makes parseInt throw NumberFormatException.
      final int notificationType = Integer.parseInt(notificationTypeStr);
      final String relatedId = bundle.getString(KEY_RELATED_ID);
      final String subId = bundle.getString(KEY_SUB_ID);
      final AgmoEnum.NotificationType type = AgmoEnum.NotificationType.fromCode(notificationType);

      switch (type) {
        // These five types all open the happening identified by RelatedId, with SubId passed
        // along.
        case COMMENT:
        case TAG:
        case LIKE:
        case SUGGESTION:
        case EXPIRED_POST:
          intent = HappeningDetailActivity.createIntent(this, relatedId, subId, false);
          break;
        case GROUP_INVITE:
          intent = GroupHapenningActivity.createIntent(this, relatedId);
          break;
        case FOLLOWER:
          intent = new Intent(this, ProfileActivity.class);
          // ProfileActivity receives the user as a SimpleUser string under "view_profile", built
          // from RelatedId alone.
          intent.putExtra("view_profile", new SimpleUser().withUserId(relatedId).toString());
          break;
        case INFO:
          // The break sits inside the if, so INFO with an empty RelatedId falls through to default
          // and opens MainActivity.
          if (!TextUtils.isEmpty(relatedId)) {
            intent = new Intent(this, ProfileActivity.class);
            intent.putExtra("view_profile", new SimpleUser().withUserId(relatedId).toString());
            break;
          }
        default:
          intent = new Intent(this, MainActivity.class);
          // Unmapped types forward every extra of the message to MainActivity.
          intent.putExtras(bundle);
          break;
      }
    }
    return intent;
  }
}
