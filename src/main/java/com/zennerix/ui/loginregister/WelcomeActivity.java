/*
 * Hosts WelcomeFragment and passes activity results to the SimpleFacebook instance, so a Facebook
 * login started from the fragment can complete.
 */
package com.zennerix.ui.loginregister;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zennerix.R;
import com.zennerix.ui.BaseActivity;
import com.sromku.simple.fb.SimpleFacebook;

public class WelcomeActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.frame_layout);
    // On recreation the fragment manager restores the existing fragment, so adding only on first
    // creation avoids a duplicate.
    if (savedInstanceState == null) {
      Fragment fragment = WelcomeFragment.newInstance();
      getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Facebook gets the result before the default handling.
    SimpleFacebook.getInstance(this).onActivityResult(requestCode, resultCode, data);
    super.onActivityResult(requestCode, resultCode, data);
  }
}
