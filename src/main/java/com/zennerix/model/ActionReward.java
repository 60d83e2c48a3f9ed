/*
 * Holds one reward entry read from JSON: the gems and coins an action type grants and the action's
 * name. asList turns a JSON array into a list of these entries through a plain Gson.
 */
package com.zennerix.model;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class ActionReward {

	@Expose
	private int GemsCount;
	
	@Expose
	private int CoinsCount;
	
	@Expose
	private int ActionType;
	
	@Expose
	private String ActionName;

	public int getGemsCount() {
		return GemsCount;
	}

	public int getCoinsCount() {
		return CoinsCount;
	}

	public int getActionType() {
		return ActionType;
	}

	public String getActionName() {
		return ActionName;
	}
	
	/**
	 * A plain new Gson() matches JSON keys to field names exactly, so keys must read GemsCount,
	 * CoinsCount and so on. The TypeToken keeps the element type that erasure would drop from
	 * List. An empty string yields null.
	 */
	public static List<ActionReward> asList(String json) {
		final Gson gson = new Gson();
		final java.lang.reflect.Type listType = new TypeToken<List<ActionReward>>(){}.getType();
		final List<ActionReward> details = gson.fromJson(json, listType);
		
		return details;
	}
	
}
