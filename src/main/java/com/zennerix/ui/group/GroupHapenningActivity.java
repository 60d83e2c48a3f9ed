/*
 * Shows a group's happenings feed. The static helpers build an intent carrying only the group id,
 * and onCreate reads that id back and, on first creation, puts a HappeningFragment for that group
 * into the container.
 */
package com.zennerix.ui.group;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zennerix.R;
import com.zennerix.model.Group;
import com.zennerix.ui.BaseActivity;
import com.zennerix.ui.wall.HappeningFragment;

/**
 * Hosts HappeningFragment for one group. The group id travels under "group_id".
 */
public class GroupHapenningActivity extends BaseActivity {

    public static void start(Context context, Group group) {
        // Only the id is taken from the Group, so the full object never goes into the intent.
        startWithId(context, group.getGroupId());
    }

    public static void startWithId(Context context, String groupId) {
        context.startActivity(createIntent(context, groupId));
    }

    /**
     * Returns the intent without starting it, for callers that launch it themselves.
     */
    public static Intent createIntent(Context context, String groupId) {
        Intent intent = new Intent(context, GroupHapenningActivity.class);
        intent.putExtra("group_id", groupId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frame_layout);
        // After recreation the fragment manager restores the existing fragment.
        if (savedInstanceState == null) {
            // An intent with no "group_id" extra yields null here, and that null is what the
            // fragment receives.
            Fragment fragment = HappeningFragment.newGroupInstance(getIntent().getStringExtra("group_id"));
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        }
    }
}
