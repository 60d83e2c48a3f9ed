/*
 * Hosts PostSelectorFragment on a white background. The fragment is put in on every onCreate,
 * including after recreation, where it replaces the one restored by the fragment manager.
 */
package com.zennerix.ui.post;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zennerix.R;
import com.zennerix.ui.BaseActivity;

public class PostSelectorActivity extends BaseActivity {

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().setBackgroundDrawable(new ColorDrawable(0xffffffff));
    setContentView(R.layout.frame_layout);

    Fragment fragment = PostSelectorFragment.newInstance();
    getSupportFragmentManager().beginTransaction()// Replace the container with the new fragment
        .replace(R.id.container, fragment)
        .commit();
  }
}
