/*
 * Hosts PaidFeaturesFragment, the screen for boosting a poll and keeping its result private. When
 * a post id extra is present, the fragment is made for that post; without one, the fragment gets
 * no arguments.
 */
package com.zennerix.ui.post;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.zennerix.R;
import com.zennerix.ui.BaseActivity;

public class PaidFeaturesActivity extends BaseActivity {

  /**
   * Opening for a specific post: the fragment later starts checkout directly with this id.
   */
  public static void start(Context context, String postId) {
    final Intent intent = new Intent(context, PaidFeaturesActivity.class);
    intent.putExtra("post_id", postId);
    context.startActivity(intent);
  }

  /**
   * Opening without a post id: the fragment then starts checkout for a result and hands that
   * result back to whoever started this activity.
   */
  public static Intent newIntent(Context context) {
    return new Intent(context, PaidFeaturesActivity.class);
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    getWindow().setBackgroundDrawable(new ColorDrawable(0xffe6e6e6));
    getSupportActionBar().setTitle("Boost Poll");
    setContentView(R.layout.frame_layout);

    // Only on first creation; after recreation the fragment manager restores the existing
    // fragment, so adding it again would stack a duplicate.
    if (savedInstanceState == null) {
      Fragment fragment;
      if (getIntent().hasExtra("post_id")) {
        fragment = PaidFeaturesFragment.newInstanceForPost(
            getIntent().getStringExtra("post_id"));
      } else {
        fragment = PaidFeaturesFragment.newInstance();
      }

      getSupportFragmentManager().beginTransaction()// Replace the container with the new fragment
          .replace(R.id.container, fragment)
          .commit();
    }
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    // The action bar home button just closes this screen.
    if (id == android.R.id.home) {
      finish();
      return true;
    }

    return super.onOptionsItemSelected(item);
  }
}
