/*
 * Describes one bought reward item as received in JSON, with the gems and coins spent, the
 * purchase date, voucher data and coupon data. Gson fills it through fromJson for a single object
 * or toList for a JSON array, and toString writes it back through the same shared Gson from
 * Utils.getGson(). The accessors only read or replace fields; no method computes anything from
 * them.
 */
package com.zennerix.model;

import com.norrolor.Utils;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class Purchase {
    @Expose
    @SerializedName("ItemPurchased")
    private RewardItem ItemPurchased;

    @Expose
    @SerializedName("ItemId")
    private int ItemId;

    @Expose
    @SerializedName("ItemPurchaseId")
    private int ItemPurchaseId;

    @Expose
    @SerializedName("ItemCode")
    private String ItemCode;

    @Expose
    @SerializedName("ItemType")
    private int ItemType;

    @Expose
    @SerializedName("GemsSpent")
    private int GemsSpent;

    @Expose
    @SerializedName("CoinsSpent")
    private int CoinsSpent;

    @Expose
    @SerializedName("PurchasedDate")
    private String PurchasedDate;

    @Expose
    @SerializedName("VoucherId")
    private int VoucherId;

    @Expose
    @SerializedName("VoucherCode")
    private String VoucherCode;

    @Expose
    @SerializedName("IsVoucherUsed")
    private boolean IsVoucherUsed;

    @Expose
    private String CoupenCode;
    @Expose
    private boolean IsCoupenUsed;
    @Expose
    private int CoupenAmount;

    public RewardItem getItemPurchased() {
        return ItemPurchased;
    }

    public void setItemPurchased(RewardItem itemPurchased) {
        this.ItemPurchased = itemPurchased;
    }

    public int getItemId() {
        return ItemId;
    }

    public void setItemId(int itemId) {
        this.ItemId = itemId;
    }

    public int getItemPurchaseId() {
        return ItemPurchaseId;
    }

    public void setItemPurchaseId(int itemPurchaseId) {
        this.ItemPurchaseId = itemPurchaseId;
    }

    public String getItemCode() {
        return ItemCode;
    }

    public void setItemCode(String itemCode) {
        this.ItemCode = itemCode;
    }

    public int getItemType() {
        return ItemType;
    }

    public void setItemType(int itemType) {
        this.ItemType = itemType;
    }

    public int getGemsSpent() {
        return GemsSpent;
    }

    public void setGemsSpent(int gemsSpent) {
        this.GemsSpent = gemsSpent;
    }

    public int getCoinsSpent() {
        return CoinsSpent;
    }

    public void setCoinsSpent(int coinsSpent) {
        this.CoinsSpent = coinsSpent;
    }

    public String getPurchasedDate() {
        return PurchasedDate;
    }

    public void setPurchasedDate(String purchasedDate) {
        this.PurchasedDate = purchasedDate;
    }

    // -------------------- Vouchers -----------------------------

    public int getVoucherId() {
        return VoucherId;
    }
    public void setVoucherId(int voucherId) {
        VoucherId = voucherId;
    }

    public String getVoucherCode() {
        return VoucherCode;
    }
    public void setVoucherCode(String code) {
        VoucherCode = code;
    }

    /**
     * Reports the voucher flag IsVoucherUsed; the coupon flag is read separately through
     * isCoupenUsed.
     */
    public boolean isUsed() {
        return IsVoucherUsed;
    }
    public void setIsVoucherUsed(boolean used) {
        IsVoucherUsed = used;
    }

    public String getCoupenCode() {
        return CoupenCode;
    }
    public boolean isCoupenUsed() {
        return IsCoupenUsed;
    }
    public int getCoupenAmount() { return CoupenAmount; }
    public void setCoupenAmount(int v) { CoupenAmount = v; }

    // ------------------- JSON -------------------------------------

    public static Purchase fromJson(String json) {
        // Returns null for a null input and throws JsonSyntaxException on malformed JSON.
        return Utils.getGson().fromJson(json, Purchase.class);
    }

    public static List<Purchase> toList(String json) {
        // The anonymous TypeToken subclass keeps the generic type ArrayList<Purchase>, which a
        // plain class literal would lose to erasure; without it Gson would not know to build
        // Purchase objects for the array elements.
        Type purchaseListType = new TypeToken<ArrayList<Purchase>>(){}.getType();
        return Utils.getGson().fromJson(json, purchaseListType);
    }

    @Override
    public String toString() {
        // Purchase.this is the same object as this here; the output depends on how the shared Gson
        // treats @Expose and nulls.
        return Utils.getGson().toJson(Purchase.this);
    }
}
