/*
 * Describes one redeemable reward item: name, description, image, validity and expiry, stock, gem
 * and coin prices, merchant details, type, instructions and a coupon amount. Instances come from
 * JSON through fromJson or toList and go back out through toString, all through the shared Gson
 * from Utils.getGson(). Prices are kept as strings exactly as parsed and turned into ints only on
 * request, by getIntGems and getIntCoins.
 */
package com.zennerix.model;

import com.norrolor.Utils;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class RewardItem {

    @Expose
    private String ItemName;
    @Expose
    private String ItemDescription;
    @Expose
    private int ItemId;
    @Expose
    private String Image;
    /**
     * Gson has no built-in adapter for Joda DateTime, so how these two fields are read and written
     * depends on what the shared Gson registers for that type.
     */
    @Expose
    private DateTime ValidityDate;
    @Expose
    private DateTime ExpiryDate;
    @Expose
    private boolean Validity;
    @Expose
    private int Stock;
    /**
     * Gems and Coins are held as text, so JSON giving them as either strings or numbers parses
     * into these fields, and the int views are computed on each call.
     */
    @Expose
    private String Gems;
    @Expose
    private String Coins;
    @Expose
    private int MerchantId;
    @Expose
    private int ItemType;
    @Expose
    private String Instructions;
    @Expose
    private String CreatedDate;
    @Expose
    private String LastUpdatedDate;
    @Expose
    private int CoupenAmount;
    @Expose
    private String MerchantName;
    @Expose
    private String MerchantAddress;
    @Expose
    private String MerchantPhone;

    public String getItemName() {
        return ItemName;
    }

    public void setItemName(String itemName) {
        ItemName = itemName;
    }

    public String getItemDescription() {
        return ItemDescription;
    }

    public void setItemDescription(String itemDescription) {
        ItemDescription = itemDescription;
    }

    public int getItemId() {
        return ItemId;
    }

    public void setItemId(int itemId) {
        ItemId = itemId;
    }

    public String getImage() {
        return Image;
    }

    public void setImage(String image) {
        Image = image;
    }

    public DateTime getValidityDate() {
        return ValidityDate;
    }

    public void setValidityDate(DateTime validityDate) {
        ValidityDate = validityDate;
    }

    public DateTime getExpiryDate() {
        return ExpiryDate;
    }

    public void setExpiryDate(DateTime expiryDate) {
        ExpiryDate = expiryDate;
    }

    public boolean getValidity() {
        return Validity;
    }

    public void setValidity(boolean validity) {
        Validity = validity;
    }

    public int getStock() {
        return Stock;
    }

    public void setStock(int stock) {
        Stock = stock;
    }

    public String getGems() {
        return Gems;
    }

    public int getIntGems() {
        // Parses on every call: 150 as text gives 150, while null, text that is not a number or
        // 1.5 throws NumberFormatException, so callers that may see such values must catch it.
        return Integer.parseInt(Gems);
    }

    public void setGems(String gems) {
        Gems = gems;
    }

    public String getCoins() {
        return Coins;
    }

    public int getIntCoins() {
        // Same parsing as getIntGems: 40 as text gives 40, and null or text that is not an integer
        // throws NumberFormatException.
        return Integer.parseInt(Coins);
    }

    public void setCoins(String coins) {
        Coins = coins;
    }

    public String getMerchantName() {
        return MerchantName;
    }

    public void setMerchantName(String merchantName) {
        MerchantName = merchantName;
    }

    public String getMerchantAddress() {
        return MerchantAddress;
    }

    public void setMerchantAddress(String merchantAddress) {
        MerchantAddress = merchantAddress;
    }

    public String getMerchantPhone() {
        return MerchantPhone;
    }

    public void setMerchantPhone(String merchantPhone) {
        MerchantPhone = merchantPhone;
    }

    public int getMerchantId() {
        return MerchantId;
    }

    public void setMerchantId(int merchantId) {
        MerchantId = merchantId;
    }

    public int getItemType() {
        return ItemType;
    }

    public void setItemType(int itemType) {
        ItemType = itemType;
    }

    public String getInstructions() {
        return Instructions;
    }

    public void setInstructions(String v) {
        Instructions = v;
    }

    public String getCreatedDate() {
        return CreatedDate;
    }
    public void setCreatedDate(String v) {
        CreatedDate = v;
    }

    public String getLastUpdatedDate() {
        return LastUpdatedDate;
    }
    public void setLastUpdatedDate(String v) {
        LastUpdatedDate = v;
    }

    /**
     * CoupenAmount has only a getter, so within this class it is filled only by parsing.
     */
    public int getCoupenAmount() {
        return CoupenAmount;
    }

    // ---- JSON Serialization ----

    public static RewardItem fromJson(String jsonStr) {
        return Utils.getGson().fromJson(jsonStr, RewardItem.class);
    }

    public static List<RewardItem> toList(String jsonStr) {
        // The TypeToken keeps the element type ArrayList<RewardItem> past erasure, so Gson builds
        // RewardItem objects for each array element.
        Type itemListType = new TypeToken<ArrayList<RewardItem>>(){}.getType();
        return Utils.getGson().fromJson(jsonStr, itemListType);
    }

    @Override
    public String toString() {
        // The output depends on how the shared Gson handles @Expose, nulls and DateTime.
        return Utils.getGson().toJson(this);
    }
}
