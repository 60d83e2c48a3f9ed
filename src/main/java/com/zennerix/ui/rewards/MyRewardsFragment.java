/*
 * Shows the user's coin and gem balances, the per-action reward list and the coin-to-gem
 * conversion. onViewCreated enqueues two background jobs and registers with EventBus; their
 * RewardEvent results are handled on the main thread and fill the balance texts, the reward list,
 * the earning-limit text and the convert button label. The convert button opens a blocking
 * progress dialog and enqueues the conversion job, and the dialog closes when a rewards result or
 * failure arrives. Registration lasts until onDestroyView.
 */
package com.zennerix.ui.rewards;

import android.app.ProgressDialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.norrolor.ErrorUtil;
import com.norrolor.Utils;
import com.zennerix.MyApplication;
import com.zennerix.R;
import com.zennerix.event.RewardEvent;
import com.zennerix.job.ConvertCoinsToGemJob;
import com.zennerix.job.GetActionRewardDetailsJob;
import com.zennerix.job.GetMyRewardsJob;
import com.zennerix.model.ActionReward;
import com.zennerix.model.ActionRewardDetails;
import com.zennerix.model.MyRewards;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.List;

public class MyRewardsFragment extends Fragment implements View.OnClickListener {

  /**
   * Swapped by toggleProgress once the rewards load ends, whether it succeeded or failed.
   */
  private View progressContainer, listContainer;

  private Button convertButton;
  private TextView todayCoinText;
  private TextView todayGemText;
  private TextView totalCoinText;
  private TextView totalGemText;
  private TextView rewardsText;
  private TextView earningInfoText;
  private ProgressDialog progressDialog;

  public static Fragment newInstance() {
    return new MyRewardsFragment();
  }

  @Nullable @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_my_rewards, container, false);
  }

  @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    progressContainer = view.findViewById(R.id.progress_container);
    listContainer = view.findViewById(R.id.list_container);

    todayCoinText = (TextView) view.findViewById(R.id.today_coin);
    todayGemText = (TextView) view.findViewById(R.id.today_gem);
    totalCoinText = (TextView) view.findViewById(R.id.total_coin);
    totalGemText = (TextView) view.findViewById(R.id.total_gem);
    convertButton = (Button) view.findViewById(R.id.convert);
    rewardsText = (TextView) view.findViewById(R.id.rewards);
    earningInfoText = (TextView) view.findViewById(R.id.earning_info);
    convertButton.setOnClickListener(this);

    // The two jobs finish independently, so their events may arrive in either order; only
    // showEarningInfo is written by both handlers.
    MyApplication.enqueueJob(new GetMyRewardsJob());
    MyApplication.enqueueJob(new GetActionRewardDetailsJob());
    EventBus.getDefault().register(this);
  }

  @Override public void onDestroyView() {
    super.onDestroyView();
    // Pairs with the registration in onViewCreated; EventBus rejects registering the same
    // subscriber twice, so a recreated view needs this call first.
    EventBus.getDefault().unregister(this);
  }

  @Subscribe(threadMode = ThreadMode.MainThread) public void onHandle(RewardEvent.OnGetMyReward
      onGetMyReward) {
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
    // A null rewards object leaves the texts as they were but still ends the progress state.
    MyRewards rewards = onGetMyReward.rewards;
    if (rewards != null) {
      todayCoinText.setText(String.valueOf(rewards.getCurrentDayCoins()));
      todayGemText.setText(String.valueOf(rewards.getCurrentDayGems()));
      totalCoinText.setText(String.valueOf(rewards.getTotalCoinsOwned()));
      totalGemText.setText(String.valueOf(rewards.getTotalGemsOwned()));
      // Passing 0 as the rate makes showEarningInfo omit the rate line; the details handler
      // rewrites the whole text with a rate, and whichever event arrives last wins.
      showEarningInfo(rewards.getCoinDailyLimit(), rewards.getGemDailyLimit(), 0);
    }
    toggleProgress();
  }

  @Subscribe(threadMode = ThreadMode.MainThread) public void onHandle(RewardEvent.OnGetMyRewardFailed
      onGetMyRewardFailed) {
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
    ErrorUtil.showError(getActivity(), onGetMyRewardFailed.throwable);
    toggleProgress();
  }

  @Subscribe(threadMode = ThreadMode.MainThread) public void onHandle(RewardEvent.OnGetActionRewardDetails
      onGet) {
    // Icons are sized to the text's line height; each rewarded action becomes its name, " ( ", a
    // coin span, a gem span and ")\n".
    SpannableStringBuilder ssb = new SpannableStringBuilder();
    Drawable coinDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.coin_icon);
    Drawable gemDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.gem_icon);
    coinDrawable.setBounds(0, 0, rewardsText.getLineHeight(), rewardsText.getLineHeight());
    gemDrawable.setBounds(0, 0, rewardsText.getLineHeight(), rewardsText.getLineHeight());
    int coinYellow = ContextCompat.getColor(getActivity(), R.color.coin_yellow);
    int gemGreen = ContextCompat.getColor(getActivity(), R.color.gem_green);

    ActionRewardDetails details = onGet.details;
    // action rewards
    List<ActionReward> items = details.getActionTypes();
    for (int i = 0, len = items.size(); i < len; i++) {
      ActionReward ar = items.get(i);
      // Actions that award neither coins nor gems are left out.
      if (ar.getCoinsCount() <= 0 && ar.getGemsCount() <= 0) {
        continue;
      }
      ssb.append(ar.getActionName()).append(" ( ");
      Utils.appendRewardSpan(ssb, ar.getCoinsCount(), coinYellow, coinDrawable);
      Utils.appendRewardSpan(ssb, ar.getGemsCount(), gemGreen, gemDrawable);
      ssb.append(")\n");
    }
    // drop the trailing line break
    if (ssb.length() > 0) {
      ssb.delete(ssb.length() - 1, ssb.length());
    }

    // clear any text transformation before setting the spans
    rewardsText.setTransformationMethod(null);
    rewardsText.setText(ssb);
    // earning
    showEarningInfo(details.getMaxDailyLimitCoins(), details.getMaxDailyLimitGems(),
        details.getCoinRates());
    // convert rate
    int rate = details.getCoinRates();
    // New drawables are sized to the button's line height, since those sized for rewardsText may
    // not match it.
    Drawable coinDrawable1 = ContextCompat.getDrawable(getActivity(), R.drawable.coin_icon);
    Drawable gemDrawable1 = ContextCompat.getDrawable(getActivity(), R.drawable.gem_icon);
    coinDrawable1.setBounds(0, 0, convertButton.getLineHeight(), convertButton.getLineHeight());
    gemDrawable1.setBounds(0, 0, convertButton.getLineHeight(), convertButton.getLineHeight());
    int coinYellow1 = ContextCompat.getColor(getActivity(), R.color.coin_yellow);
    int gemGreen1 = ContextCompat.getColor(getActivity(), R.color.gem_green);
    SpannableStringBuilder ssb1 = new SpannableStringBuilder();
    ssb1.append("CONVERT ");
    // Reads CONVERT, the coin rate, TO, one gem; with a rate of 10 it shows 10 coins to 1 gem.
    Utils.appendRewardSpan(ssb1, rate, coinYellow1, coinDrawable1);
    ssb1.append(" TO ");
    Utils.appendRewardSpan(ssb1, 1, gemGreen1, gemDrawable1);
    // clear any text transformation before setting the spans
    convertButton.setTransformationMethod(null);
    convertButton.setText(ssb1);
  }

  @Subscribe(threadMode = ThreadMode.MainThread) public void onHandle(RewardEvent.OnGetActionRewardDetailsFailed
      event) {
    ErrorUtil.showError(getActivity(), event.throwable);
  }

  @Subscribe(threadMode = ThreadMode.MainThread) public void onHandle(RewardEvent.OnConvertGems onConvertGems) {
    Crouton.makeText(getActivity(), "Conversion Success", Style.CONFIRM).show();
  }

  @Override public void onClick(View v) {
    if (v == convertButton) {
      // The dialog cannot be cancelled, so input stays blocked until a rewards event dismisses it.
      progressDialog =
          ProgressDialog.show(getActivity(), "", "Please wait...", true, false);
      MyApplication.enqueueJob(new ConvertCoinsToGemJob());
    }
  }

  /**
   * Each line appears only when its value is above zero: (50, 0, 10) gives the coin-limit line
   * then the rate line, and (0, 0, 0) leaves the text empty.
   */
  private void showEarningInfo(int maxDailyCoin, int maxDailyGem, int coinRate) {
    SpannableStringBuilder ssb = new SpannableStringBuilder();
    Drawable coinDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.coin_icon);
    Drawable gemDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.gem_icon);
    coinDrawable.setBounds(0, 0, earningInfoText.getLineHeight(),
        earningInfoText.getLineHeight());
    gemDrawable.setBounds(0, 0, earningInfoText.getLineHeight(), earningInfoText.getLineHeight());
    int coinYellow = getResources().getColor(R.color.coin_yellow);
    int gemGreen = getResources().getColor(R.color.gem_green);
    if (maxDailyCoin > 0) {
      ssb.append("Daily Earning Limit ( ");
      Utils.appendRewardSpan(ssb, maxDailyCoin, coinYellow, coinDrawable);
      ssb.append(" )\n");
    }
    if (maxDailyGem > 0) {
      ssb.append("Daily Earning Limit ( ");
      Utils.appendRewardSpan(ssb, maxDailyGem, gemGreen, gemDrawable);
      ssb.append(" )\n");
    }
    if (coinRate > 0) {
      ssb.append("Coins to 1 Gem ( ");
      Utils.appendRewardSpan(ssb, coinRate, coinYellow, coinDrawable);
      ssb.append(" )");
    }
    earningInfoText.setText(ssb);
  }

  /**
   * Called once per finished rewards load, success or failure, to hand both containers to
   * Utils.crossFadeViews.
   */
  private void toggleProgress() {
    Utils.crossFadeViews(listContainer, progressContainer);
  }
}
