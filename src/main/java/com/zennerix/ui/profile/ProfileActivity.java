/*
 * Shows one user's profile. start puts the user's JSON into the intent, and onCreate passes all
 * intent extras on, on first creation only, as the arguments of a new ProfileFragment.
 */
package com.zennerix.ui.profile;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zennerix.R;
import com.zennerix.model.SimpleUser;
import com.zennerix.ui.BaseActivity;

/**
 * Hosts ProfileFragment. The user to show goes in as SimpleUser JSON under "view_profile", the key
 * the fragment reads from its arguments.
 */
public class ProfileActivity extends BaseActivity {

    public static void start(Context context, SimpleUser user) {
        Intent intent = new Intent(context, ProfileActivity.class);
        // Relies on SimpleUser.toString producing the JSON the fragment reads, so changing that
        // method changes this hand-off.
        intent.putExtra("view_profile", user.toString());
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        setContentView(R.layout.frame_layout);
        // After recreation the fragment manager restores the existing fragment.
        if (savedInstanceState == null) {
            // The extras pass through unchanged. If the activity is started without start() and
            // has no extras, newInstance receives null.
            Fragment fragment = ProfileFragment.newInstance(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        }
    }
}
