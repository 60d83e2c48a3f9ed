/*
 * Reward configuration parsed from one JSON object: daily gem and coin caps, a coin rate and the
 * list of per-action rewards. fromJson is the only way in, and every field is read-only
 * afterwards.
 */
package com.zennerix.model;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ActionRewardDetails {

	@Expose
	@SerializedName(value = "MaxDailyLimitGems")
	private int MaxDailyLimitGems;
	
	@Expose
	@SerializedName(value = "MaxDailyLimitCoins")
	private int MaxDailyLimitCoins;
	
	@Expose
	@SerializedName(value = "CoinRates")
	private int CoinRates;
	
	@Expose
	@SerializedName(value = "ActionTypes")
	private List<ActionReward> ActionTypes = new ArrayList<ActionReward>();
	
	public List<ActionReward> getActionTypes() {
		return ActionTypes;
	}

	public int getMaxDailyLimitGems() {
		return MaxDailyLimitGems;
	}

	public int getMaxDailyLimitCoins() {
		return MaxDailyLimitCoins;
	}

	public int getCoinRates() {
		return CoinRates;
	}

	/**
	 * Uses a plain Gson, so a malformed string throws Gson's JsonSyntaxException and an empty one
	 * returns null.
	 */
	public static ActionRewardDetails fromJson(String json) {
		final Gson gson = new Gson();
		final ActionRewardDetails details = gson.fromJson(json, ActionRewardDetails.class);
		
		return details;
	}
	
}
