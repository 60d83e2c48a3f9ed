/*
 * Opens a detail screen for either an owned purchase or a catalogue reward item, carrying the
 * model as a string extra and handing both extras to RewardDetailFragment. Only one extra is set
 * by each helper, so the other reaches the fragment as null.
 */
package com.zennerix.ui.rewards;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zennerix.R;
import com.zennerix.model.Purchase;
import com.zennerix.model.RewardItem;
import com.zennerix.ui.BaseActivity;

public class RewardDetailActivity extends BaseActivity {

    public static void openPurchase(Context context, Purchase purchase) {

        Intent i = new Intent(context, RewardDetailActivity.class);
        // The fragment reads this string back with Purchase.fromJson, so toString must produce
        // what fromJson accepts.
        i.putExtra("purchase", purchase.toString());
        context.startActivity(i);
    }

    public static void openRewardItem(Context context, RewardItem rewardItem) {

        Intent intent = new Intent(context, RewardDetailActivity.class);
        // Read back with RewardItem.fromJson, and used only when no purchase extra is present.
        intent.putExtra("reward_item", rewardItem.toString());
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        setContentView(R.layout.frame_layout);

        // After recreation the fragment manager restores the fragment, so adding it again here
        // would stack a duplicate.
        if (savedInstanceState == null) {

            Fragment fragment = RewardDetailFragment.newInstance(
                    getIntent().getStringExtra("purchase"),
                    getIntent().getStringExtra("reward_item"));
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, fragment).commit();
        }
    }
}
