/*
 * Opens the gallery for one bucket by placing a GalleryFragment, built from the intent extras, in
 * the container on first creation only.
 */
package com.zennerix.ui.gallery;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zennerix.R;
import com.zennerix.ui.BaseActivity;

/**
 * Hosts GalleryFragment for one bucket. The extras ("bucket_id", "bucket_name", "single",
 * "preselected") become the fragment's arguments; the fragment sets this activity's result.
 */
public class GalleryActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.frame_layout);
    // After recreation the fragment manager restores the existing fragment.
    if (savedInstanceState == null) {
      Bundle extras = getIntent().getExtras();
      // An empty bundle replaces missing extras, so the fragment always gets non-null arguments.
      Fragment fragment = GalleryFragment.newInstance(extras != null ? extras : new Bundle());
      getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }
  }
}
