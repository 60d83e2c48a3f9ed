/*
 * Hosts SignUpSelectorFragment in a frame container under an action bar drawn with the
 * ab_semi_black drawable. The static launch method starts it from any context.
 */
package com.zennerix.ui.loginregister;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import com.zennerix.R;
import com.zennerix.ui.BaseActivity;

public class SignUpSelectorActivity extends BaseActivity {


  public static void launch(Context context) {
    Intent intent = new Intent(context, SignUpSelectorActivity.class);
    context.startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getSupportActionBar().setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.ab_semi_black));
    setContentView(R.layout.frame_layout);

    Fragment fragment = SignUpSelectorFragment.newInstance();
    // Replace runs on every onCreate, so after recreation a fresh fragment takes the place of the
    // restored one.
    getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
  }

}
