/*
 * Opens a plain activity titled "My Rewards" whose single container holds MyRewardsFragment.
 */
package com.zennerix.ui.rewards;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zennerix.R;
import com.zennerix.ui.BaseActivity;

public class MyRewardsActivity extends BaseActivity {

  public static void start(Context context) {
    context.startActivity(new Intent(context, MyRewardsActivity.class));
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().setBackgroundDrawable(new ColorDrawable(0xffe6e6e6));
    getSupportActionBar().setTitle("My Rewards");
    setContentView(R.layout.frame_layout);

    // Adds the fragment only on a fresh start; after recreation the fragment manager restores it,
    // and adding again would stack a duplicate.
    if (savedInstanceState == null) {
      Fragment fragment = MyRewardsFragment.newInstance();
      getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }
  }
}
