/*
 * Opens the plain sign-up form by placing SignUpIndividualFragment in the container on first
 * launch; launch starts it from any activity.
 */
package com.zennerix.ui.loginregister;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zennerix.R;
import com.zennerix.ui.BaseActivity;

/**
 * Hosts SignUpIndividualFragment.
 */
public class SignUpIndividualActivity extends BaseActivity {

	public static void launch(Activity activity) {
		activity.startActivity(new Intent(activity, SignUpIndividualActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		setContentView(R.layout.frame_layout);

		// On recreation the fragment manager restores the existing fragment, so a new one is added
		// only on first launch.
		if (savedInstanceState == null) {
			// No role argument is added here; only the business sign-up passes "role".
			Fragment fragment = SignUpIndividualFragment.newInstance();
			getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
		}
	}
}
