/*
 * A group's details parsed from JSON through the shared Gson from Utils: name, photo URLs, member
 * count, creation date, admin flag and new post count. The SerializedName annotations map
 * capitalized JSON keys such as GroupId onto the camel-case fields, so a field can be renamed
 * without touching the JSON, but changing an annotation value changes the key that is read.
 * Equality and hashing depend on groupId alone, so two Group objects with the same id match even
 * if their counts or names differ.
 */
package com.zennerix.model;

import com.norrolor.Utils;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Group {

    @Expose
    @SerializedName(value = "GroupId")
    private String groupId;

    @Expose
    @SerializedName(value = "GroupName")
    private String groupName;

    @Expose
    @SerializedName(value = "PhotoUrl")
    private String photoUrl;

    @Expose
    @SerializedName(value = "PhotoThumbnailUrl")
    private String photoThumbnailUrl;

    /**
     * Stays 0 when the key is absent, as do the other int fields.
     */
    @Expose
    @SerializedName(value = "MembersCount")
    private int membersCount;

    @Expose
    @SerializedName(value = "CreateDate")
    private String createDate;

    @Expose
    @SerializedName(value = "IsAdmin")
    private boolean isAdmin;

    @Expose
    @SerializedName(value = "NewPostCount")
    private int newPostCount;

    /**
     * Parses one JSON object; null or empty input gives null.
     */
    public static Group fromJson(String json) {

        final Gson gson = Utils.getGson();
        final Group result = gson.fromJson(json, Group.class);

        return result;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getPhotoThumbnailUrl() {
        return photoThumbnailUrl;
    }

    public void setPhotoThumbnailUrl(String photoThumbnailUrl) {
        this.photoThumbnailUrl = photoThumbnailUrl;
    }

    public int getMembersCount() {
        return membersCount;
    }

    public void setMembersCount(int membersCount) {
        this.membersCount = membersCount;
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public boolean isIsAdmin() {
        return isAdmin;
    }

    public void setIsAdmin(boolean isAdmin) {
        this.isAdmin = isAdmin;
    }

    public int getNewPostCount() {
        return newPostCount;
    }

    public void setNewPostCount(int newPostCount) {
        this.newPostCount = newPostCount;
    }

    @Override
    public String toString() {

        // Writes keys under their SerializedName values, the same form fromJson reads.
        return Utils.getGson().toJson(this);
    }

    @Override
    public int hashCode() {

        final int prime = 31;
        int result = 1;

        // Only groupId feeds the hash, matching equals; a null id gives 31.
        result = prime * result + ((groupId == null) ? 0 : groupId.hashCode());

        return result;
    }

    @Override
    public boolean equals(Object obj) {

        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }

        Group other = (Group) obj;

        // Two groups with null ids count as equal.
        if (groupId == null) {
            if (other.groupId != null) {
                return false;
            }
        } else if (!groupId.equals(other.groupId)) {
            return false;
        }

        return true;
    }

}
