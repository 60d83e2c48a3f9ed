/*
 * Hosts the sign-up form used after a Facebook login. start() passes the user as a string extra,
 * and onCreate forwards all extras to the fragment. Activity results go to the Facebook SDK, and
 * going back logs the Facebook session out.
 */
package com.zennerix.ui.loginregister;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.norrolor.BaseFbLogoutListener;
import com.zennerix.R;
import com.zennerix.model.User;
import com.zennerix.ui.BaseActivity;
import com.sromku.simple.fb.SimpleFacebook;

public class SignUpOAuthActivity extends BaseActivity {

	public static void start(Context context, User user) {
		Intent intent = new Intent(context, SignUpOAuthActivity.class);
		intent.putExtra("user", user.toString());
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		setContentView(R.layout.frame_layout);

		// A recreated activity already has its fragment restored, so one is added only on first
		// creation.
		if (savedInstanceState == null) {
			Fragment fragment = SignUpOAuthFragment.newInstance(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards the result so that Facebook login requests started from this screen can
		// complete.
		SimpleFacebook.getInstance(this).onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Backing out drops the Facebook session, so the next attempt starts a new login.
		SimpleFacebook.getInstance().logout(new BaseFbLogoutListener());
		super.onBackPressed();
	}
}
