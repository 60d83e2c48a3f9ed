/*
 * Carries a gem and a coin amount parsed from JSON by fromJson, which uses a fresh default Gson,
 * so the keys Gems and Coins map straight onto the public fields of the same names, and a missing
 * key leaves 0.
 */
package com.zennerix.model;

import com.google.gson.Gson;

public class RewardNotification {
    public int Gems;
    public int Coins;

    public int getGems() {
        return Gems;
    }

    public void setGems(int gems) {
        this.Gems = gems;
    }

    public int getCoins() {
        return Coins;
    }

    public void setCoins(int coins) {
        this.Coins = coins;
    }

    public static RewardNotification fromJson(String json) {
        return new Gson().fromJson(json, RewardNotification.class);
    }
}
