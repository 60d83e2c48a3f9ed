/*
 * Holds the paid options attached to a post: respondent count, gender and country targeting,
 * budget and respondents left, reach and response totals, a private-result flag and a coupon code.
 * It is read from JSON through the static toJson(String), which parses with the shared Gson from
 * Utils.getGson(), and written through the instance toJson(), which builds a fresh default Gson.
 * None of the fields has @SerializedName, so the JSON keys follow the field names as written by
 * default.
 */
package com.zennerix.model;

import com.norrolor.Utils;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;

public class PurchaseFeature {

    @Expose
    private String PostId;
    @Expose
    private int RespondentCount;
    @Expose
    private int Gender;
    @Expose
    private int Country;
    @Expose
    private int BudgetLeft;
    @Expose
    private int RespondentsLeft;
    @Expose
    private int TotalReach;
    @Expose
    private int TotalResponse;
    @Expose
    private boolean IsPrivateResult;
    /**
     * CouponCode has a setter but no getter here, so in this class it is only ever written or
     * serialised.
     */
    @Expose
    private String CouponCode;

    public String getPostId() {
        return PostId;
    }

    public void setPostId(String postId) {
        PostId = postId;
    }

    public int getRespondentCount() {
        return RespondentCount;
    }

    public void setRespondentCount(int respondentCount) {
        RespondentCount = respondentCount;
    }

    public int getGender() {
        return Gender;
    }

    public void setGender(int gender) {
        Gender = gender;
    }

    public int getCountry() { return Country; }
    public void setCountry(int v) { Country = v; }

    public boolean isPrivateResult() {
        return IsPrivateResult;
    }

    public void setIsPrivateResult(boolean privateResult) {
        IsPrivateResult = privateResult;
    }

    public void setCouponCode(String v) { CouponCode = v; }

    /**
     * The method name drops the s, but the field and so the default JSON key is RespondentsLeft.
     */
    public int getRespondentLeft() {
        return RespondentsLeft;
    }

    public void setRespondentLeft(int respondentLeft) {
        this.RespondentsLeft = respondentLeft;
    }

    public int getTotalReach() {
        return TotalReach;
    }

    public void setTotalReach(int totalReach) {
        this.TotalReach = totalReach;
    }

    public int getBudgetLeft() {
        return this.BudgetLeft;
    }
    public void setBudgetLeft(int v) { this.BudgetLeft = v; }

    public int getTotalResponse() { return this.TotalResponse; }
    public void setTotalResponse(int v) { this.TotalResponse = v; }

    // ---- JSON ----
    public String toJson() {
        // A plain new Gson() applies no @Expose filtering and none of the settings of the shared
        // instance, so it writes every non-transient field, leaves out null ones such as an unset
        // PostId, and its output can differ from what the shared Gson would write.
        return new Gson().toJson(PurchaseFeature.this);
    }

    /**
     * Despite its name this parses: it turns JSON text into a PurchaseFeature through the shared
     * Gson, returning null for null input.
     */
    public static PurchaseFeature toJson(String value) {
        return Utils.getGson().fromJson(value, PurchaseFeature.class);
    }
}
