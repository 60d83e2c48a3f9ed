/*
 * Hosts PostFollowerFragment. The launch intent's extras, including a group id that may be null,
 * are passed to the fragment as its arguments. Activity results go to the SimpleFacebook singleton
 * first and then to the normal dispatch.
 */
package com.zennerix.ui.post;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zennerix.R;
import com.zennerix.ui.BaseActivity;
import com.sromku.simple.fb.SimpleFacebook;

public class PostFollowerActivity extends BaseActivity {

  public static void start(Context context) {
    // A plain start is the group variant with a null group id, so the fragment always receives a
    // group_id key.
    startForGroup(context, null);
  }

  public static void startForGroup(Context context, String groupId) {
    final Intent intent = new Intent(context, PostFollowerActivity.class);
    intent.putExtra("group_id", groupId);
    context.startActivity(intent);
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().setBackgroundDrawable(new ColorDrawable(0xffe6e6e6));
    setContentView(R.layout.frame_layout);

    if (savedInstanceState == null) {
      // The whole extras bundle is handed over, so any extra added to the launch intent also
      // reaches the fragment.
      Fragment fragment = PostFollowerFragment.newInstance(getIntent().getExtras());
      getSupportFragmentManager().beginTransaction()// Replace the container with the new fragment
          .replace(R.id.container, fragment)
          .commit();
    }
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // SimpleFacebook gets the result before super, which then passes it on to fragments as usual.
    SimpleFacebook.getInstance(this).onActivityResult(requestCode, resultCode, data);
    super.onActivityResult(requestCode, resultCode, data);
  }
}
