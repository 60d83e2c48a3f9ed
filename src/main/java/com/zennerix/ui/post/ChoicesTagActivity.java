/*
 * Hosts ChoicesTagFragment and hands it every intent extra unchanged. The two factory methods
 * differ only in the key under which they store a SimpleUser list as Gson JSON, "ori_list" or
 * "tagged_list".
 */
package com.zennerix.ui.post;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.norrolor.Utils;
import com.zennerix.R;
import com.zennerix.model.SimpleUser;
import com.zennerix.ui.BaseActivity;

import java.util.List;

public class ChoicesTagActivity extends BaseActivity {

    public static Intent createOriginalListIntent(Activity context, List<SimpleUser> list) {
        Intent starter = new Intent(context, ChoicesTagActivity.class);
        starter.putExtra("ori_list", Utils.getGson().toJson(list));
        return starter;
    }

    public static Intent createTaggedListIntent(Activity context, List<SimpleUser> list) {
        Intent starter = new Intent(context, ChoicesTagActivity.class);
        starter.putExtra("tagged_list", Utils.getGson().toJson(list));
        return starter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
        setContentView(R.layout.frame_layout);
        // The fragment is built and swapped in on every onCreate, recreation included, so any
        // restored fragment is replaced by a new one built from the intent extras.
        Fragment fragment = ChoicesTagFragment.newInstance(getIntent().getExtras());
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .commit();
    }
}
