/*
 * Shows UserSuggestionFragment full-screen in a frame layout on a white window, and start opens
 * this activity from a given context.
 */
package com.zennerix.ui.suggestion;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zennerix.R;
import com.zennerix.ui.BaseActivity;

public class UserSuggestionActivity extends BaseActivity {

	// ************************************
	// Public Static APIs
	// ************************************

	public static void start(Context context) {
		Intent intent = new Intent(context, UserSuggestionActivity.class);
		context.startActivity(intent);
	}
	
	// ************************************
	// Lifecycle
	// ************************************

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		setContentView(R.layout.frame_layout);

		// The fragment is added only on first creation; after recreation the fragment manager
		// restores it, and adding it again would stack a second copy.
		if (savedInstanceState == null) {
			Fragment fragment = UserSuggestionFragment.newInstance();
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.container, fragment).commit();

		}
	}

}
