/*
 * Opens the album picker by placing a GalleryAlbumFragment, built from the intent extras, in the
 * container on first creation only.
 */
package com.zennerix.ui.gallery;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zennerix.R;
import com.zennerix.ui.BaseActivity;

/**
 * Hosts GalleryAlbumFragment. The picker extras ("single", "preselected", "extras") are handed to
 * the fragment as its arguments; the fragment sets this activity's result.
 */
public class GalleryAlbumActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.frame_layout);
    // After recreation the fragment manager restores the existing fragment.
    if (savedInstanceState == null) {
      Bundle extras = getIntent().getExtras();
      // The fragment writes into its arguments, so it needs a bundle even when none was passed.
      Fragment fragment = GalleryAlbumFragment.newInstance(extras != null ? extras : new Bundle());
      // replace rather than add, so the container holds only this fragment.
      getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }
  }
}
