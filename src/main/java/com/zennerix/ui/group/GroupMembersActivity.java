/*
 * Shows a group's member list. start puts the group's JSON into the intent. onCreate sets a solid
 * window background and, on first creation only, hands all intent extras to a new
 * GroupMembersFragment as its arguments.
 */
package com.zennerix.ui.group;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zennerix.R;
import com.zennerix.model.Group;
import com.zennerix.ui.BaseActivity;

/**
 * Hosts GroupMembersFragment. The group goes in as JSON under "group", the key the fragment reads
 * from its arguments.
 */
public class GroupMembersActivity extends BaseActivity {

    public static void start(Context context, Group group) {
        Intent intent = new Intent(context, GroupMembersActivity.class);
        // Relies on Group.toString producing the JSON the fragment reads, so changing that method
        // changes this hand-off.
        intent.putExtra("group", group.toString());
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set on the window, so the colour shows behind the whole fragment layout.
        getWindow().setBackgroundDrawable(new ColorDrawable(0xffe6e6e6));

        setContentView(R.layout.frame_layout);

        // After recreation the fragment manager restores the existing fragment.
        if (savedInstanceState == null) {
            // The extras pass through unchanged. If the activity is started without any, getExtras
            // returns null and newInstance receives null.
            Fragment fragment = GroupMembersFragment.newInstance(getIntent().getExtras());
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, fragment)
                    .commit();
        }
    }
}
