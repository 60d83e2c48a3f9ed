/*
 * Plays a video given by URL in a window with a black background. The URL is first downloaded into
 * the app's cache directory, and the local copy is handed to a VideoView with a media controller.
 * A progress bar stays visible until the player is prepared. Pausing records whether playback was
 * running so resuming can continue it, and destruction stops playback. Download failures and
 * player errors both end in the same dialog, whose OK button closes the activity.
 */
package com.zennerix.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.zennerix.R;

import java.io.File;

public class WatchVideoActivity extends BaseActivity
        implements MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

    /**
     * The caller passes the tapped view, and the new screen scales up from that view's bounds,
     * from 0,0 to its width and height. The URL travels as the video_url extra read in onCreate.
     */
    public static void launch(Activity activity, View view, String videoUrl) {
        Intent intent = new Intent(activity, WatchVideoActivity.class);
        intent.putExtra("video_url", videoUrl);
        ActivityCompat.startActivity(activity, intent,
                ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0,
                        view.getWidth(), view.getHeight()).toBundle()
        );
    }

    VideoView videoView;

    ContentLoadingProgressBar progressBar;

    private MediaController mediaController;

    private boolean wasPlayingBeforePause;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watch_video);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        videoView = (VideoView) findViewById(R.id.videoview);
        progressBar = (ContentLoadingProgressBar) findViewById(android.R.id.progress);
        // The parsed URI only supplies the cache file name; the download reads the raw extra
        // again.
        Uri uri = Uri.parse(getIntent().getStringExtra("video_url"));
        mediaController = new MediaController(this, false);
        videoView.setMediaController(mediaController);
        videoView.setOnPreparedListener(this);
        videoView.setOnErrorListener(this);

        // download the video into the cache directory, then play the local copy
        File cacheDir = StorageUtils.getCacheDirectory(this, true);
        // The file is named after the URL's last path segment, so a URL ending in /clips/intro.mp4
        // is stored as intro.mp4. Two URLs with the same last segment write to the same file.
        File videoFile = new File(cacheDir, uri.getLastPathSegment());
        Ion.with(this)
                .load(getIntent().getStringExtra("video_url"))
                .write(videoFile)
                .setCallback(new FutureCallback() {
                    @Override
                    public void onCompleted(Exception exception, Object result) {
                        // On success the result is the written file, and its path is what gets
                        // played.
                        File videoFile = (File) result;
                        if (exception == null) {
                            // A failed download skips playback and is reported through onError,
                            // like a player error.
                            videoView.setVideoPath(videoFile.getPath());
                            videoView.start();
                        } else {
                            // No MediaPlayer exists at this point, so null is passed; onError
                            // never reads the player argument.
                            WatchVideoActivity.this.onError(null,
                                    MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
                        }
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (wasPlayingBeforePause) {
            videoView.start();
        }
    }

    @Override
    protected void onPause() {
        // The assignment inside the condition records whether the video was playing at pause time.
        // onResume restarts playback only in that case.
        if (wasPlayingBeforePause = videoView.isPlaying()) {
            videoView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        videoView.stopPlayback();
        super.onDestroy();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        progressBar.hide();
        mediaController.show();
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        // Two switches turn the codes into names. For what, SERVER_DIED is named and any other
        // value counts as unknown. For extra, six known codes are matched and anything else falls
        // back to EXTRA_UNKNOWN. A download failure passes UNKNOWN and IO, which gives
        // "MEDIA_ERROR_UNKNOWN (1), MEDIA_ERROR_IO".
        progressBar.hide();
        StringBuilder errorString = new StringBuilder();
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                errorString.append("MEDIA_ERROR_SERVER_DIED");
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
            default:
                errorString.append("MEDIA_ERROR_UNKNOWN");
        }
        errorString.append(" (").append(what).append("), ");
        switch (extra) {
            case MediaPlayer.MEDIA_ERROR_SYSTEM:
                errorString.append("GENERIC_UNKNOWN_ERROR");
                break;
            case MediaPlayer.MEDIA_ERROR_IO:
                errorString.append("MEDIA_ERROR_IO");
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                errorString.append("MEDIA_ERROR_MALFORMED");
                break;
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                errorString.append("MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK");
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                errorString.append("MEDIA_ERROR_TIMED_OUT");
                break;
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                errorString.append("MEDIA_ERROR_UNSUPPORTED");
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
            default:
                errorString.append("EXTRA_UNKNOWN");
        }
        new AlertDialog.Builder(this)
                .setMessage("Can't play this video.")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
        // Returning true marks the error as handled, so VideoView shows no error dialog of its
        // own.
        return true;
    }
}
