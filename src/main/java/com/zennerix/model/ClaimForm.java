/*
 * Form data for claiming an item, filled only through setters and sent out as JSON by toJson.
 */
package com.zennerix.model;

import com.google.gson.Gson;

public class ClaimForm {

    private int itemType;
    private int itemId;
    private String ShippingAddress;
    private String ContactPhone;
    private String ReceiverName;
    private String Remarks;
    private String Email;

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public void setShippingAddress(String shippingAddress) {
        ShippingAddress = shippingAddress;
    }

    public void setContactPhone(String contactPhone) {
        ContactPhone = contactPhone;
    }

    public void setReceiverName(String receiverName) {
        ReceiverName = receiverName;
    }

    public void setRemarks(String remarks) {
        Remarks = remarks;
    }

    public void setEmail(String email) {
        Email = email;
    }

    /**
     * A plain Gson uses field names as keys, so itemType and itemId come out lowercase while the
     * rest are capitalized. Unset strings are left out, since Gson skips nulls by default, while
     * unset ints are written as 0.
     */
    public String toJson() {
        final Gson gson = new Gson();
        return gson.toJson(this);
    }

}
