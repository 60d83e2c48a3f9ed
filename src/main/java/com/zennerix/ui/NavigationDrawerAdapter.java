/*
 * Feeds the navigation drawer's rows from the nav_array string resource and does not use
 * ArrayAdapter's own item storage. Row 1 uses a separate layout and a RewardHolder, whose
 * expandable panel shows today's and total coins and gems from the latest sticky
 * RewardEvent.OnGetMyReward on EventBus. Every other row is a plain checked text with a
 * position-based icon. Two view types keep recycled rows matched to their holder class, and a
 * CheckRewardListener, if set, hears when the reward panel finishes expanding during the tutorial.
 */
package com.zennerix.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrolor.PrefUtil;
import com.norrolor.widget.TutorialHelper;
import com.zennerix.R;
import com.zennerix.event.RewardEvent;
import com.zennerix.model.MyRewards;
import com.zennerix.util.PostUtil;

import de.greenrobot.event.EventBus;

public class NavigationDrawerAdapter extends ArrayAdapter {

    /**
     * Assigned from outside; null-checked and only called at the end of an expand animation.
     */
    CheckRewardListener rewardListener;
    private final LayoutInflater inflater;
    String[] navItems;
    private final Typeface mediumTypeface;
    private final Typeface lightTypeface;

    /**
     * super(context, 0) passes no layout resource; this works because getView inflates its own
     * layouts and getCount and getItem read navItems instead of the adapter's empty list. Both
     * typefaces are loaded from assets once here and reused for every row.
     */
    public NavigationDrawerAdapter(Context context) {
        super(context, 0);
        inflater = LayoutInflater.from(context);
        navItems = context.getResources().getStringArray(R.array.nav_array);
        lightTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
        mediumTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");
    }


    @Override
    public int getCount() {
        return navItems.length;
    }


    @Override
    public Object getItem(int position) {
        return navItems[position];
    }


    /**
     * Must cover every value getItemViewType returns (0 and 1), so the list recycles a view only
     * into a row of the same type; that keeps the RewardHolder cast in getView valid for row 1.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 1) {
            return 1;
        } else {
            return 0;
        }
    }


    /**
     * Caches the row's text1 CheckedTextView; it is stored as the row's tag so recycled rows skip
     * findViewById.
     */
    private class ViewHolder {
        CheckedTextView checkedText;

        public ViewHolder(View view) {
            checkedText = (CheckedTextView) view.findViewById(android.R.id.text1);
        }
    }


    public class RewardHolder extends ViewHolder implements View.OnClickListener {
        private ViewGroup container;
        private ImageView expandButton;
        private TextView todayCoinView;
        private TextView todayGemView;
        private TextView totalCoinView;
        private TextView totalGemView;

        public RewardHolder(View view) {
            super(view);
            container = (ViewGroup) view.findViewById(R.id.container);
            expandButton = (ImageView) view.findViewById(R.id.expand_btn);
            todayCoinView = (TextView) view.findViewById(R.id.today_coin);
            todayGemView = (TextView) view.findViewById(R.id.today_gem);
            totalCoinView = (TextView) view.findViewById(R.id.total_coin);
            totalGemView = (TextView) view.findViewById(R.id.total_gem);
            expandButton.setOnClickListener(this);
        }

        /**
         * Toggles by current visibility. Collapsing fades the panel out, keeps it INVISIBLE during
         * the fade and makes it GONE at the end, so the row shrinks only after the fade. Expanding
         * sets the expand icon to the collapse image, fades in and leaves the panel VISIBLE when
         * done.
         */
        @Override
        public void onClick(final View v) {

            if (container.getVisibility() == View.VISIBLE) {
                expandButton.setImageResource(R.drawable.expand_icon);
                Animation animation = AnimationUtils.loadAnimation(v.getContext(), android.R.anim.fade_out);

                animation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                        container.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        container.setVisibility(View.GONE);
                    }
                });
                container.startAnimation(animation);

            } else {
                expandButton.setImageResource(R.drawable.collapse_btn);
                container.setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(v.getContext(), android.R.anim.fade_in);

                animation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        container.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        container.setVisibility(View.VISIBLE);
                        // Fires only when the overall tutorial is not yet marked shown but its
                        // "rewards" step has been, so expands outside the tutorial notify no one.
                        if (!PrefUtil.isTutorialShown(v.getContext()) && TutorialHelper.isShown(v.getContext(), "rewards")) {
                            if (rewardListener != null) {
                                rewardListener.onCheckReward();
                            }
                        }
                    }
                });
                container.startAnimation(animation);
            }
        }
    }

    public interface CheckRewardListener {
        public void onCheckReward();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        int type = getItemViewType(position);
        if (convertView == null) {

            if (type == 1) {
                convertView = inflater.inflate(R.layout.list_item_navigation_reward, parent, false);
                viewHolder = new RewardHolder(convertView);
            } else {
                convertView = inflater.inflate(R.layout.list_item_navigation, parent, false);
                viewHolder = new ViewHolder(convertView);
            }
            // Only a freshly inflated row 0 is checked here; a recycled view keeps whatever
            // checked state it already had.
            if (position == 0) {
                viewHolder.checkedText.setChecked(true);
            }
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        CheckedTextView checkedText = viewHolder.checkedText;


        String item = navItems[position];
        checkedText.setText(item);


        // An icon of 0 means no left drawable, so positions past 6 show text only.
        int iconRes = 0;
        switch (position) {
            case 0:
                iconRes = R.drawable.sidemenu_happening;
                break;
            case 1:

                iconRes = R.drawable.sidemenu_reward;
                // Reads the last posted sticky reward event without subscribing; until one exists
                // the panel keeps its inflated or earlier text. Each count is passed through
                // PostUtil.formatCount before it is shown.
                RewardEvent.OnGetMyReward ev = EventBus.getDefault().getStickyEvent(RewardEvent.OnGetMyReward.class);
                if (ev != null && ev.rewards != null) {
                    MyRewards myRewards = ev.rewards;
                    RewardHolder rewardHolder = (RewardHolder) viewHolder;

                    String todayCoins = PostUtil.formatCount(myRewards.getCurrentDayCoins());
                    rewardHolder.todayCoinView.setText(todayCoins);

                    String todayGems = PostUtil.formatCount(myRewards.getCurrentDayGems());
                    rewardHolder.todayGemView.setText(todayGems);

                    String totalCoin = PostUtil.formatCount(myRewards.getTotalCoinsOwned());
                    rewardHolder.totalCoinView.setText(totalCoin);

                    String totalGem = PostUtil.formatCount(myRewards.getTotalGemsOwned());

                    rewardHolder.totalGemView.setText(totalGem);
                }


                break;
            case 2:
                iconRes = R.drawable.sidemenu_groupoll;
                break;
            case 3:
                iconRes = R.drawable.sidemenu_pollbooker;
                break;
            case 4:
                iconRes = R.drawable.sidemenu_favourite;
                break;
            case 5:
                iconRes = R.drawable.sidemenu_settings;
                break;
            case 6:
                iconRes = R.drawable.sidemenu_logout;
                break;
            default:
                break;
        }

        checkedText.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
        // The typeface follows the checked state as it stands now: medium when checked, light
        // otherwise.
        if (checkedText.isChecked()) {
            checkedText.setTypeface(mediumTypeface);

        } else {
            checkedText.setTypeface(lightTypeface);

        }
        return convertView;
    }


}
