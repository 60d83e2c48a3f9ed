/*
 * Hosts the profile editor: a white screen whose container frame holds one EditProfileFragment,
 * opened through the static start helper.
 */
package com.zennerix.ui.profile;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zennerix.R;
import com.zennerix.ui.BaseActivity;

public class EditProfileActivity extends BaseActivity {
    public static void start(Context ctx) {
        ctx.startActivity(new Intent(ctx, EditProfileActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        setContentView(R.layout.frame_layout);
        // The fragment is added only on a fresh launch, because after recreation the fragment
        // manager restores the existing one.
        if (savedInstanceState == null) {
            Fragment fragment = EditProfileFragment.newInstance();
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        }
    }
}
