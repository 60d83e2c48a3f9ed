/*
 * A user's reward state read from JSON: whether an action credited or cost gems and coins, the
 * totals owned, daily limits, today's counts and the ActionReward behind it. Instances come from
 * fromJson or as the UserReward nested inside Choice and Comment. There are no setters, so values
 * change only by parsing again.
 */
package com.zennerix.model;

import android.support.annotation.Nullable;

import com.norrolor.Utils;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;

public class MyRewards {

    @Expose
    private int UserId;

    @Expose
    private int ActionPerformed;

    @Expose
    private boolean IsCredit;

    @Expose
    private int GemsSpent;

    @Expose
    private int CoinsSpent;

    @Expose
    private int TotalCoinsOwned;

    @Expose
    private int TotalGemsOwned;

    @Expose
    private int GemDailyLimit;

    @Expose
    private int CoinDailyLimit;

    @Expose
    private int CurrentDayGems;

    @Expose
    private int CurrentDayCoins;

    /**
     * The field shares its type's name; Gson reads it under the key ActionReward, and it stays
     * null when the key is absent, which is why its getter is Nullable.
     */
    @Expose
    private ActionReward ActionReward;

    @Expose
    private int RewardStatus;

    public int getUserId() {
        return UserId;
    }

    public int getActionPerformed() {
        return ActionPerformed;
    }

    public boolean isCredit() {
        return IsCredit;
    }

    public int getGemsSpent() {
        return GemsSpent;
    }

    public int getCoinsSpent() {
        return CoinsSpent;
    }

    public int getTotalCoinsOwned() {
        return TotalCoinsOwned;
    }

    public int getTotalGemsOwned() {
        return TotalGemsOwned;
    }

    public int getGemDailyLimit() {
        return GemDailyLimit;
    }

    public int getCoinDailyLimit() {
        return CoinDailyLimit;
    }

    public int getCurrentDayGems() {
        return CurrentDayGems;
    }

    public int getCurrentDayCoins() {
        return CurrentDayCoins;
    }

    public int getRewardStatus() {
        return RewardStatus;
    }

    @Nullable
    public ActionReward getActionReward() {
        return ActionReward;
    }

    /**
     * A plain Gson matches keys to field names exactly; empty input gives null.
     */
    public static MyRewards fromJson(String json) {
        final Gson gson = new Gson();
        final MyRewards result = gson.fromJson(json, MyRewards.class);

        return result;
    }

    @Override
    public String toString() {

        // Serializes through the Gson from Utils rather than the plain one fromJson uses.
        return Utils.getGson().toJson(this);
    }

}
