/*
 * Shows one photo full screen on black in a zoomable PhotoView, loading the URL that start()
 * passes through the shared ImageLoader, or a built-in drawable when the URL is empty. Tapping the
 * photo toggles the action bar and the dimmed system bar, and the up button acts as back.
 */
package com.zennerix.ui.profile;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zennerix.R;
import com.zennerix.ui.BaseActivity;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ProfilePhotoViewActivity extends BaseActivity {

  /**
   * The options bundle goes to ActivityCompat so callers can pass transition options; the URL
   * travels under the "url" extra that onCreate reads.
   */
  public static void start(Activity activity, String photoUrl, Bundle options) {
    Intent starter = new Intent(activity, ProfilePhotoViewActivity.class);
    starter.putExtra("url", photoUrl);
    ActivityCompat.startActivity(activity, starter, options);
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
    // The overlay feature lets the action bar float over the photo instead of shrinking it; window
    // features must be requested before setContentView.
    supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    setContentView(R.layout.activity_photo_view);

    PhotoView photoView = (PhotoView) findViewById(R.id.image);
    photoView.setOnViewTapListener(tapListener);

    String imageUrl = getIntent().getStringExtra("url");
    if (TextUtils.isEmpty(imageUrl)) {
      photoView.setImageResource(R.drawable.ab_icon);
    } else {
      ImageLoader.getInstance().displayImage(imageUrl, photoView);
    }
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        onBackPressed();
        return true;
    }

    return super.onOptionsItemSelected(item);
  }

  // toggles the action bar and the low-profile system UI on tap
  private final PhotoViewAttacher.OnViewTapListener tapListener =
      new PhotoViewAttacher.OnViewTapListener() {
        @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH) @Override
        public final void onViewTap(View view, float x, float y) {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Only an exact low-profile value counts as hidden; any other value, including the
            // initial one, makes the tap hide the bars.
            if (view.getSystemUiVisibility() == View.SYSTEM_UI_FLAG_LOW_PROFILE) {
              view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
              getSupportActionBar().show();
            } else {
              view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

              getSupportActionBar().hide();
            }
          }
        }
      };
}
