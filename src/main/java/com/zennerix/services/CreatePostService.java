/*
 * Builds a post request, sends it, uploads its media and then publishes it, with notification id
 * 333 showing status and retry prompts. onHandleIntent strips the post photo, records local media
 * URIs in fields and resolves any link preview. It then calls createPost and blocks on a latch.
 * createPost's callback queues uploads in the uploadLock group. Whichever callback finds that
 * group empty, either createPost itself or the last finishing uploadPhoto, shares and calls
 * publishPost. Publish success and each give-up path of create or publish release the latch.
 */
package com.zennerix.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;

import com.norrolor.AgmoEnum;
import com.norrolor.AgmoUser;
import com.norrolor.ImageUtil;
import com.norrolor.NotificationHelper;
import com.norrolor.SocialUtil;
import com.norrolor.URLConst;
import com.norrolor.Utils;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.zennerix.R;
import com.zennerix.controller.Twitter11;
import com.zennerix.event.PrivatePostEvent;
import com.zennerix.model.AgmoError;
import com.zennerix.model.Choice;
import com.zennerix.model.Photo;
import com.zennerix.model.Post;
import com.zennerix.util.PostUtil;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Feed;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.acra.ACRA;

/**
 * Creates a post in three stages: create, upload media in the uploadLock group, then share and
 * publish once that group has no pending request. State lives in fields so the async callbacks can
 * reach it, and onHandleIntent waits until the post is published or given up, so the next intent
 * finds the fields free. createRetries and publishRetries are never reset, so they count across
 * every intent this instance handles.
 */
public class CreatePostService extends IntentService {

    /**
     * Holds the server's copy of the post once creation succeeds. Upload URLs, sharing text and
     * publishPost all read their ids and text from it.
     */
    private Post post;
    /**
     * Failure count for each upload URL, used to cap retries of that one upload. An entry is
     * removed when that upload is given up.
     */
    private final Map<String, AtomicInteger> pendingUploads = new HashMap<String, AtomicInteger>();
    /**
     * Local URI of the post's first photo, uploaded after creation because the photo is removed
     * from the create body.
     */
    private String photoUrl;
    /**
     * Ion group tag for every upload. Its pending-request count is the signal that all media is
     * done and the post can be published.
     */
    Object uploadLock = new Object();
    /**
     * One URI per choice, in choice order. It is matched by index against the server's choices
     * after creation.
     */
    private List<String> choicePhotoUrls = Collections.emptyList();
    private String videoUrl;
    private String userId;
    private int createRetries = 0;
    private int publishRetries = 0;
    /**
     * Kept so that a failure notification can rebuild a PendingIntent that re-delivers the same
     * request to this service when tapped.
     */
    private Intent intent;
    private boolean shareToTwitter;
    private boolean shareToFacebook;
    /**
     * A fresh latch is made for each intent. It holds the worker thread until the flow finishes,
     * so the next intent does not overwrite these fields mid-flight.
     */
    private CountDownLatch postDone;

    public CreatePostService() {
        super("createpostservice");
    }

    /**
     * A null group id makes createPost use the personal post URL rather than a group one.
     */
    public static void start(final Context context, final Post post) {
        enqueue(context, post, null);
    }

    /**
     * The application context is used to build and start the intent, so the service start does not
     * depend on the caller's context.
     */
    public static void enqueue(final Context context, final Post post, final String groupId) {
        final Context appContext = context.getApplicationContext();
        final Intent intent = new Intent(appContext, CreatePostService.class);
        intent.putExtra("post", post.toString());
        intent.putExtra("group_id", groupId);
        appContext.startService(intent);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        this.intent = intent;
        final Bundle data = intent.getExtras();
        final String postString = data.getString("post");
        userId = AgmoUser.getInstance(getApplicationContext()).getAccessToken();
        final Post post = Post.fromJson(postString);
        // Media fields are reset for each intent, because a previous intent may have left values
        // in them.
        photoUrl = null;
        choicePhotoUrls = Collections.emptyList();

        // The photo is removed from the JSON sent to the server. It is uploaded separately once
        // the post id exists.
        if (!post.getPhotos().isEmpty()) {
            final Photo postPhoto = post.getPhotos().get(0);
            photoUrl = postPhoto.getImageUrl();
            // clear the photo, already passed on at photoUrl if any
            post.setPhotos(Collections.<Photo>emptyList());
        }
        videoUrl = post.getVideoUrl();
        shareToFacebook = post.getShareToFacebook();
        shareToTwitter = post.getShareToTwitter();
        // In the photo layout, every choice must carry at least one photo, since get(0) on an
        // empty list would throw here.
        final AgmoEnum.PostLayout layout = Utils.resolvePostLayout(post);
        if (AgmoEnum.PostLayout.PHOTO == layout) {
            final List<Choice> choices = post.getChoices();
            choicePhotoUrls = new ArrayList<String>(choices.size());
            for (final Choice choice : choices) {
                final List<Photo> photos = choice.getPhotos();
                final Photo choicePhoto = photos.get(0);
                choicePhotoUrls.add(choicePhoto.getImageUrl());
            }
        }

        // If the question contains a URL, only text-only posts get it scraped into a preview.
        // Other posts keep whatever posted-URL model they already had.
        final String extractedUrl = PostUtil.extractUrl(post.getQuestion());
        if (TextUtils.isEmpty(extractedUrl)) {
            if (post.getPostedUrlModel() != null) {
                // If there is no URL in the question, a blank posted URL (for example "  ") is
                // dropped, a non-blank one is scraped, and a missing model is set to null
                // explicitly.
                if (post.getPostedUrlModel().getPostedUrl().isEmpty()
                        || post.getPostedUrlModel().getPostedUrl().trim().isEmpty()) {
                    post.withPostedUrlModel(null);
                } else {
                    post.withPostedUrlModel(PostUtil.scrapeUrl(getApplicationContext(), post
                            .getPostedUrlModel().getPostedUrl()));
                }
            } else {
                post.withPostedUrlModel(null);
            }
        } else {
            final boolean isTextOnlyPost = PostUtil.isTextOnlyPost(post);
            if (isTextOnlyPost) {
                post.withPostedUrlModel(PostUtil.scrapeUrl(getApplicationContext(), extractedUrl));
            }
        }

        final String groupId = intent.getStringExtra("group_id");

        // The latch is created before the request starts, so no callback can reach countDown
        // before it exists.
        postDone = new CountDownLatch(1);
        createPost(post.toString(), groupId);
        // If this thread is interrupted, the interrupt flag is restored and the method returns
        // while requests may still be running.
        try {
            postDone.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Posts to the group's URL when groupId is non-empty, otherwise to the user's own post URL. On
     * success, it starts uploads or goes straight to sharing and publishing.
     */
    private void createPost(final String postString, final String groupId) {
        NotificationHelper.showNotification(getApplicationContext(), 333, "Creating new post", "creating...");
        final String url;
        if (TextUtils.isEmpty(groupId)) {
            url = URLConst.getPostUrl(userId);
        } else {
            url = URLConst.getGroupPostsUrl(userId, groupId);
        }

        Ion.with(getApplicationContext()).load(url).setLogging("MyLogs", Log.DEBUG)
        .setHeader("Content-Type", "application/json; charset=utf-8").setStringBody(postString).asString().withResponse()
        .setCallback(new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> result) {
                // A thrown exception and a non-200 reply are treated alike. A non-200 body is
                // wrapped in an AgmoError so that it can be reported.
                if (e != null || result.getHeaders().code() != 200) {

                    if (e == null) {
                        e = new AgmoError(result.getResult());
                    }

                    e.printStackTrace();

                    // retry
                    if (createRetries <= 0 && Utils.isNetworkAvailable(getApplicationContext())) {
                        // Allows one automatic retry, and only while a network is available. The
                        // counter is not reset, so once it reaches 1 every later create failure in
                        // this instance goes straight to the retry notification.
                        createRetries++;
                        createPost(postString, groupId);
                        return;
                    }

                    // FLAG_UPDATE_CURRENT with request code 0 makes the tap re-send this intent,
                    // with its extras, to the service, which restarts the whole flow.
                    final PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    final Notification retryNotification = new NotificationCompat.Builder(getApplicationContext())
                    .setContentTitle("Failed to create post")
                    .setContentText("Tap here to retry")
                    .setSmallIcon(R.drawable.ab_icon)
                    .setAutoCancel(true)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText("Tap here to retry"))
                    .setContentIntent(pendingIntent).build();
                    final NotificationManager notificationManager =
                            (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(333, retryNotification);

                    ACRA.getErrorReporter().putCustomData("CREATE",
                            "failed to create after retries, reason " + e.getMessage());
                    ACRA.getErrorReporter().handleSilentException(e);
                    // A failed create releases the latch here, because no upload or publish step
                    // will run to do it.
                    postDone.countDown();

                    return;
                }

                final String res = result.getResult();
                // The field is replaced by the server's copy, whose post and choice ids are
                // required by every upload URL below.
                post = Post.fromJson(res);

                final String postId = post.getPostId();
                // A photo whose URI cannot be resolved to a file is skipped silently, and creation
                // continues without it.
                if (!TextUtils.isEmpty(photoUrl)) {
                    final File imageFile = uriToFile(photoUrl);
                    if (imageFile != null) {
                        final String id = postId;
                        final String url = URLConst.getPostPhotoUrl(userId, id);
                        final File compressedImage = ImageUtil.compressImage(CreatePostService.this, imageFile);

                        uploadPhoto(url, compressedImage, true);
                    }
                }
                // The server's choices must come back in the same order and number as the local
                // URIs. A size mismatch throws inside this callback.
                if (!choicePhotoUrls.isEmpty()) {
                    final List<Choice> choices = post.getChoices();
                    if (choicePhotoUrls.size() != choices.size()) {
                        throw new RuntimeException("Number of Choices does not match");
                    }
                    for (int i = 0; i < choices.size(); i++) {
                        final Choice choice = choices.get(i);
                        final String choiceId = choice.getChoiceId();
                        final String url = URLConst.getChoicePhotoUrl(userId, post.getPostId(), choiceId);
                        final File imageFile = uriToFile(choicePhotoUrls.get(i));
                        final File compressedImage = ImageUtil.compressImage(CreatePostService.this, imageFile);
                        uploadPhoto(url, compressedImage, true);
                    }
                }
                final String postId2 = post.getPostId();
                // Video is sent only when its file exists. It is passed with shouldDeleteImage
                // false, so the user's own file is never removed.
                if (!TextUtils.isEmpty(videoUrl)) {
                    final File videoFile = uriToFile(videoUrl);
                    if (videoFile != null) {
                        if (videoFile.exists()) {
                            final String id = postId2;
                            final String url = URLConst.getPostVideoUrl(userId, id);
                            uploadPhoto(url, videoFile, false);
                        }
                    }
                }
                // If no upload was queued, or all have already finished, the group is empty and
                // the post is shared and published here. Otherwise the last uploadPhoto callback
                // to finish does it.
                if (Ion.getDefault(getApplicationContext()).getPendingRequestCount(uploadLock) <= 0) {
                    if (shareToFacebook) {
                        String message = "I have created a post: "+ post.getQuestion();
                        if (!TextUtils.isEmpty(post.getWebsiteLink())) {
                            message += " at " + post.getWebsiteLink();
                        }
                        final Feed feed = new Feed.Builder()
                                .setMessage(message)
                                .setLink(post.getWebsiteLink())
                                .build();

                        final SimpleFacebook instance = SimpleFacebook.getInstance();
                        if (instance != null) {
                            // The Facebook feed is published only when a session instance exists
                            // and the publish_actions permission is held. Without that, sharing is
                            // skipped without any notice.
                            if(instance.isAllPermissionsGranted()&&SocialUtil.hasPermission(instance, "publish_actions")) {
                            instance.publish(feed, null);
                        }
                    }
                }

                    if (shareToTwitter) {

                        final Twitter11 twitter = new Twitter11(getApplicationContext());
                        String msg = post.getQuestion();
                        if (TextUtils.isEmpty(msg)) {
                            msg = "I have created a post: ";
                        } else {
                            // Long questions are cut to the pixel width of their first 110
                            // characters in a default TextPaint, with an ellipsis at the end. For
                            // example, a 150-character question shrinks to about 110 characters'
                            // width before the link is appended.
                            if (msg.length() > 110) {
                                final float measureText = new TextPaint()
                                        .measureText(msg.substring(0, 110));
                                msg = TextUtils.ellipsize(msg, new TextPaint(),
                                        measureText, TextUtils.TruncateAt.END).toString();
                            }
                        }
                        msg = msg + " " + post.getWebsiteLink();
                        if (msg != null && msg.trim().length() > 0) {
                            twitter.new updateTwitterStatus().execute(msg);
                        }
					}


                    // This clears every notification the app has posted, including upload progress
                    // and status id 333, before publishing starts.
                    final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    notificationManager.cancelAll();

                    publishPost();
                }
            }
        });
    }

    /**
     * Marks the created post as published, with one automatic retry while online. On success it
     * shows rewards and then notifies listeners: private posts through a sticky EventBus event,
     * others through a local REFRESH broadcast.
     */
    private void publishPost() {
        System.gc();

        final String url = URLConst.getPublishPostUrl(userId, post.getPostId());

        Ion.with(getApplicationContext()).load(url).setLogging("MyLogs", Log.DEBUG).asString().withResponse()
        .setCallback(new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> result) {
                if (e != null || result.getHeaders().code() != 200) {

                    if (e == null) {
                        e = new AgmoError(result.getResult());
                    }
                    e.printStackTrace();

                    // retry
                    if (publishRetries <= 0 && Utils.isNetworkAvailable(getApplicationContext())) {
                        // Like createRetries, this counter is never reset, so only the first
                        // publish failure in this instance's life gets an automatic retry.
                        publishRetries++;

                        publishPost();
                        return;
                    }

                    final PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    final Notification retryNotification = new NotificationCompat.Builder(getApplicationContext())
                    .setContentTitle("Failed to publish post")
                    .setContentText("Tap here to retry")
                    .setSmallIcon(R.drawable.ab_icon)
                    .setAutoCancel(true)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText("Tap here to retry"))
                    .setContentIntent(pendingIntent).build();
                    final NotificationManager notificationManager =
                            (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(333, retryNotification);

                    ACRA.getErrorReporter().putCustomData("PUBLISH",
                            "failed to publish after retries, reason " + e.getMessage());
                    ACRA.getErrorReporter().handleSilentException(e);
                    // The latch is released after giving up, so onHandleIntent can return and the
                    // next queued intent can run.
                    postDone.countDown();

                    return;
                }

                NotificationHelper.showNotification(getApplicationContext(), 333, "Post published", post.getQuestion());
                if (post.getUserReward() != null) {
                    Utils.showRewardToasts(getApplicationContext(), post.getUserReward());
                }

                // Private posts are handed over through a sticky event, so a screen that
                // subscribes later still receives the post. Public posts only trigger a refresh,
                // flagged as coming from this service.
                if (post.isPrivate()) {
                    EventBus.getDefault().postSticky(new PrivatePostEvent.PrivatePostSuccess(post));
                } else {
                    final Intent intent = new Intent("com.zennerix.action.REFRESH");
                    intent.putExtra("from_create_post_service", true);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                }
                // Success is the only path through publishPost that releases the latch without a
                // failure notification.
                postDone.countDown();
            }
        });
    }

    /**
     * Uploads one file to url in the uploadLock group. It retries per URL until the failure count
     * passes 2, so there are at most three attempts. After success or a final failure, the
     * caller's copy is deleted if shouldDeleteImage is set. Whichever call sees the group empty
     * then shares and publishes.
     */
    private void uploadPhoto(final String url, final File compressedImage, final boolean shouldDeleteImage) {

        System.gc();
        final NotificationHelper notificationHelper = new NotificationHelper(getApplicationContext());

        // The static builder shared by NotificationHelper is switched to indeterminate progress
        // and posted under this helper's id. The same helper is cancelled when the upload ends.
        NotificationHelper.builder.setProgress(0, 0, true);
        NotificationHelper.notificationManager.notify(notificationHelper.notificationId, NotificationHelper.builder.build());

        // The timeout is 10 × 60 × 1000 = 600,000 ms, which is ten minutes per attempt.
        Ion.with(getApplicationContext()).load(url).setTimeout(10 * 60 * 1000)
        .setMultipartFile(compressedImage.getName(), compressedImage).group(uploadLock).asString()
        .withResponse().setCallback(new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> result) {
                if (e != null || result.getHeaders().code() != 200) {

                    if (e == null) {
                        e = new AgmoError(result.getResult());
                    }
                    e.printStackTrace();

                    notificationHelper.cancel();
                    // retry
                    if (!pendingUploads.containsKey(url)) {
                        // The counter is created on a URL's first failure. Because it lives per
                        // URL, separate uploads do not share a retry budget.
                        pendingUploads.put(url, new AtomicInteger());
                    }
                    // For example, failures one and two return counts 1 and 2 and retry. Failure
                    // three returns 3, which exceeds 2, so the upload is given up.
                    final int fails = pendingUploads.get(url).incrementAndGet();
                    if (fails <= 2 && Utils.isNetworkAvailable(getApplicationContext())) {
                        uploadPhoto(url, compressedImage, shouldDeleteImage);
                    } else {
                        // reset fail count
                        pendingUploads.remove(url);

                        // The file is kept between retries because the same File is sent again. It
                        // is deleted only once the upload is finished with.
                        if (shouldDeleteImage) {
                            compressedImage.delete();
                        }

                        // Tapping re-delivers the original intent. The post is re-created from
                        // scratch rather than resuming this upload.
                        final PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        final Notification retryNotification = new NotificationCompat.Builder(getApplicationContext())
                        .setContentTitle("Failed to publish post")
                        .setContentText("Tap here to retry")
                        .setSmallIcon(R.drawable.ab_icon)
                        .setAutoCancel(true)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText("Tap here to retry"))
                        .setContentIntent(pendingIntent).build();
                        final NotificationManager notificationManager =
                                (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.notify(333, retryNotification);
                        ACRA.getErrorReporter().putCustomData("UPLOAD",
                                "photo upload fail " + e.getMessage() + ", url = " + url);
                        ACRA.getErrorReporter().handleSilentException(e);
                    }

                } else {
                    notificationHelper.cancel();
                    // This runs after a success, and also after a final failure. Either way, a
                    // queued retry keeps the group non-empty, so publishing waits for it.
                    if (shouldDeleteImage) {
                        compressedImage.delete();
                    }
                }

                // This check runs whether this upload succeeded or was given up. The post can
                // therefore be published with some media missing.
                if (Ion.getDefault(getApplicationContext()).getPendingRequestCount(uploadLock) <= 0) {
                    if (shareToFacebook) {
                        String message = "I have created a post: "+ post.getQuestion();
                        if (!TextUtils.isEmpty(post.getWebsiteLink())) {
                            message += " at " + post.getWebsiteLink();
                        }

                        final Feed feed = new Feed.Builder()
                                .setMessage(message)
                                .setLink(post.getWebsiteLink())
                                .build();

                        final SimpleFacebook instance = SimpleFacebook.getInstance();
                        if (instance != null) {
                            if(instance.isAllPermissionsGranted()&&SocialUtil.hasPermission(instance, "publish_actions")) {
                            instance.publish(feed, null);
                        }
                    }
                    }
                    if (shareToTwitter) {

                        final Twitter11 twitter = new Twitter11(getApplicationContext());
                        String msg = post.getQuestion();
                        if (TextUtils.isEmpty(msg)) {
                            msg = "I have created a post: ";
                        } else {
                            if (msg.length() > 110) {
                                final float measureText = new TextPaint()
                                        .measureText(msg.substring(0, 110));
                                msg = TextUtils.ellipsize(msg, new TextPaint(),
                                        measureText, TextUtils.TruncateAt.END).toString();
                            }
                        }
                        msg = msg + " " + post.getWebsiteLink();

                        if (msg != null && msg.trim().length() > 0) {
                            twitter.new updateTwitterStatus().execute(msg);
                        }

                    }

                    final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    notificationManager.cancelAll();

                    // publishPost reads the post field, which is already set because uploads start
                    // only after creation succeeds.
                    publishPost();
                }
            }
        });
    }

    /**
     * Returns null if parsing or path lookup throws. A null path also lands here, because
     * constructing a File from null throws a NullPointerException that is caught.
     */
    private File uriToFile(final String imageUrl) {
        File file = null;
        try {
            final Uri uri = Uri.parse(imageUrl);
            final String filePath = Utils.getRealPathFromUri(getApplicationContext(), uri);
            file = new File(filePath);
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return file;
    }

}
