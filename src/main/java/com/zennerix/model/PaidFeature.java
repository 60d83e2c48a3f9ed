/*
 * A paid feature option parsed from a JSON array: its type, amount, maximum budget and optional
 * respondent options. toList is the entry point, and setters let callers change type, amount and
 * budget afterwards.
 */
package com.zennerix.model;

import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class PaidFeature {

    @Expose
    private int PaidFeatureType;

    @Expose
    private int Amount;

    @Expose
    private int MaxBudget;

    @Expose
    private String[] RespondentOptions;

    public int getPaidFeatureType() {
        return PaidFeatureType;
    }

    public void setPaidFeatureType(int paidFeatureType) {
        PaidFeatureType = paidFeatureType;
    }

    public int getAmount() {
        return Amount;
    }

    public void setAmount(int amount) {
        Amount = amount;
    }

    public int getMaxBudget() {
        return MaxBudget;
    }

    public void setMaxBudget(int maxBudget) {
        MaxBudget = maxBudget;
    }

    /**
     * Returns the stored array itself, not a copy, so changes made through it show in this object;
     * null when the JSON had no RespondentOptions.
     */
    public @Nullable String[] getRespondentOptions() {
        return RespondentOptions;
    }

    public static List<PaidFeature> toList(String json) {
        Gson gson = new Gson();
        // Naming ArrayList in the TypeToken makes Gson build an ArrayList of PaidFeature; a plain
        // Gson matches keys to field names exactly, and empty input returns null.
        final java.lang.reflect.Type listType = new TypeToken<ArrayList<PaidFeature>>(){}.getType();
        final List<PaidFeature> details = gson.fromJson(json, listType);

        return details;
    }

}
