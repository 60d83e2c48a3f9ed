/*
 * Full-screen viewer for a post's first photo, launched by start with the post written into the
 * intent as text. onCreate sets a black window with an overlaid action bar, parses the post back
 * and loads the image with the same options the pager fragment uses. Tapping toggles the action
 * bar and system UI, and Up returns to the parent screen with the post id.
 */
package com.zennerix.ui.gallery;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.zennerix.R;
import com.zennerix.model.Photo;
import com.zennerix.model.Post;
import com.zennerix.ui.BaseActivity;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoViewActivity extends BaseActivity {
    /**
     * Built once when the class loads: disk cache, a placeholder for loading, failure and empty
     * URIs, a 300 ms fade-in, RGB_565 bitmaps, integer downsampling and EXIF orientation.
     */
    private static DisplayImageOptions displayOptions;

    static {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder().cacheOnDisk(true);
        builder.resetViewBeforeLoading(true);
        builder.showImageForEmptyUri(R.drawable.image_ph);
        builder.showImageOnFail(R.drawable.image_ph);
        builder.showImageOnLoading(R.drawable.image_ph);
        builder.displayer(new FadeInBitmapDisplayer(300));
        DisplayImageOptions.Builder configured = builder.bitmapConfig(Bitmap.Config.RGB_565);
        configured.imageScaleType(ImageScaleType.IN_SAMPLE_INT);
        configured.considerExifParams(true);

        displayOptions = configured.build();
    }

    /**
     * The post is passed as its toString text, which onCreate parses with Post.fromJson, so the
     * two must keep the same format.
     */
    public static void start(Context context, Post post) {
        Intent intent = new Intent(context, PhotoViewActivity.class);
        intent.putExtra("post", post.toString());
        context.startActivity(intent);
    }

    private Post post;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));

        // Window features must be requested before setContentView; the overlay lets the action bar
        // hide without the image being resized.
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.activity_photo_view);

        PhotoView photoView = (PhotoView) findViewById(R.id.image);

        photoView.setOnViewTapListener(tapListener);
        post = Post.fromJson(getIntent().getStringExtra("post"));
        if (post.getPhotos().isEmpty()) {
            // With no photos the app icon is shown instead of a remote image.
            photoView.setImageResource(R.drawable.ab_icon);
        } else {
            ImageLoader.getInstance().displayImage(
                    ((Photo) post.getPhotos().get(0)).getImageUrl(),
                    photoView,
                    displayOptions);
        }
    }

    private final PhotoViewAttacher.OnViewTapListener tapListener = new PhotoViewAttacher.OnViewTapListener() {
        @Override
        public final void onViewTap(final View view, float x, float y) {
            if (Build.VERSION.SDK_INT
                    >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // Same toggle as in the pager fragment, with a null check on the action bar before
                // each show or hide.
                if (view.getSystemUiVisibility() == 1) {
                    view.setSystemUiVisibility(0);
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().show();
                    }
                } else {
                    view.setSystemUiVisibility(1);
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().hide();
                    }
                }
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up builds the declared parent's intent and adds the post id with show_kb set to
                // false, so the parent can reopen this post; navigateUpTo then returns to it.
                Intent intent = NavUtils.getParentActivityIntent(this);
                intent.putExtra("post_id", post.getPostId());
                intent.putExtra("show_kb", false);
                NavUtils.navigateUpTo(this, intent);

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
