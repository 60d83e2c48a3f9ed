/*
 * Starts the sign-up flow for a business account by showing SignUpIndividualFragment with a "role"
 * argument holding the business role code.
 */
package com.zennerix.ui.loginregister;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.norrolor.AgmoEnum;
import com.zennerix.R;
import com.zennerix.ui.BaseActivity;

/**
 * Sign-up for a business account. There is no separate business form: the individual sign-up
 * form is reused, with the account role passed under "role".
 */
public class SignUpBusinessActivity extends BaseActivity {

	public static void launch(Activity activity) {
		activity.startActivity(new Intent(activity, SignUpBusinessActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		setContentView(R.layout.frame_layout);

		// On recreation the fragment manager restores the existing fragment, so a new one is added
		// only on first launch.
		if (savedInstanceState == null) {
			// The arguments are set before the transaction commits, since a fragment's arguments
			// cannot be changed once it is attached.
			Fragment fragment = SignUpIndividualFragment.newInstance();
			Bundle args = new Bundle();
			// The role travels as its int code; setArguments replaces any bundle already on the
			// fragment, so this bundle is its whole argument set.
			args.putInt("role", AgmoEnum.RoleType.BUSINESS.code);
			fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
		}
	}
}
