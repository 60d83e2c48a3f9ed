/*
 * Carries a lightweight user record that is read from JSON, can be written to and read back from
 * an Android Parcel, and is offered to the Spyglass mention library as a suggestion. JSON keys
 * come from the @SerializedName values. The Parcel form writes every field in a fixed order, and
 * the Parcel constructor reads them back in that same order. Identity for equals and hashCode is
 * the userId alone. toUser and User.toSimpleUser convert between this record and the fuller User,
 * and each direction copies only a subset of fields.
 */
package com.zennerix.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.norrolor.Utils;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.linkedin.android.spyglass.mentions.Mentionable;

import java.lang.reflect.Type;
import java.util.List;

public class SimpleUser implements Mentionable{

    /**
     * Required by Parcelable: Android calls createFromParcel to rebuild a SimpleUser from the
     * bytes writeToParcel produced, and newArray to allocate typed arrays.
     */
    public static final Parcelable.Creator<SimpleUser> CREATOR = new Parcelable.Creator<SimpleUser>() {
        public SimpleUser createFromParcel(Parcel source) {
            return new SimpleUser(source);
        }

        public SimpleUser[] newArray(int size) {
            return new SimpleUser[size];
        }
    };
    @Expose
    @SerializedName("UserId")
    private String userId;
    @Expose
    @SerializedName("Name")
    private String name;
    @Expose
    @SerializedName("PhotoUrl")
    private String photoUrl;
    @Expose
    @SerializedName("Email")
    private String email;
    @Expose
    @SerializedName("TagLine")
    private String tagLine;
    @Expose
    @SerializedName("MutualFollowersCount")
    private int mutualFollowersCount;
    @Expose
    @SerializedName("TotalFollowers")
    private int totalFollowers;
    @Expose
    @SerializedName("IsFollower")
    private boolean isFollower;
    @Expose
    @SerializedName("IsFollowing")
    private boolean isFollowing;
    @Expose
    @SerializedName("IsFacebookFriend")
    private boolean isFacebookFriend;
    @Expose
    @SerializedName("IsFeatured")
    private boolean isFeatured;
    @Expose
    @SerializedName("IsGroupAdmin")
    private boolean isGroupAdmin;
    private boolean IsPrivate;
    private boolean IsFollowRequestSent;
    private boolean IsFollowRequesting;
    private boolean IsAnonymous;

    /**
     * Delegates to the shared Gson from Utils; for null input Gson returns null rather than
     * throwing.
     */
    public static SimpleUser fromJson(String json) {
        return Utils.getGson().fromJson(json, SimpleUser.class);
    }

    /**
     * Builds a new User and UserProfile from a non-null SimpleUser: name and photo go to the
     * profile, while email becomes the User's UserName. Tag line, mutual follower count and the
     * remaining flags are not carried over and stay at their defaults.
     */
    public static User toUser(SimpleUser simpleUser) {
        UserProfile userProfile = new UserProfile();
        userProfile.withName(simpleUser.getName())
                .withPhotoUrl(simpleUser.getPhotoUrl());
        User user = new User();
        user.withUserId(simpleUser.getUserId())
                .withUserName(simpleUser.getEmail())
                .withTotalFollowers(simpleUser.getTotalFollowers())
                .withIsFollower(simpleUser.isFollower)
                .withIsFollowing(simpleUser.isFollowing)
                .withUserProfile(userProfile)
        ;

        return user;
    }

    /**
     * Used by the fluent chain in User.toSimpleUser, and Gson can fill fields on an instance made
     * through this no-argument constructor.
     */
    public SimpleUser() {

    }

    public boolean isIsFollowRequestSent() {
        return IsFollowRequestSent;
    }

    public void setIsFollowRequestSent(boolean isFollowRequestSent) {
        IsFollowRequestSent = isFollowRequestSent;
    }

    public boolean isIsFollowRequesting() {
        return IsFollowRequesting;
    }

    public void setIsFollowRequesting(boolean isFollowRequesting) {
        IsFollowRequesting = isFollowRequesting;
    }

    public boolean isIsPrivate() {
        return IsPrivate;
    }

    public void setIsPrivate(boolean isPrivate) {
        IsPrivate = isPrivate;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Each with... method calls its setter and returns this, so calls chain, as in new
     * SimpleUser().withUserId(id).withName(n).
     */
    public SimpleUser withUserId(String value) {
        setUserId(value);
        return this;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public SimpleUser withName(String value) {
        setName(value);
        return this;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public SimpleUser withPhotoUrl(String value) {
        setPhotoUrl(value);
        return this;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public SimpleUser withEmail(String value) {
        setEmail(value);
        return this;
    }

    public String getTagLine() {
        return tagLine;
    }

    public void setTagLine(String tagLine) {
        this.tagLine = tagLine;
    }

    public SimpleUser withTagLine(String value) {
        setTagLine(value);
        return this;
    }

    public int getMutualFollowersCount() {
        return mutualFollowersCount;
    }

    public void setMutualFollowersCount(int mutualFollowersCount) {
        this.mutualFollowersCount = mutualFollowersCount;
    }

    public SimpleUser withMutualFollowersCount(int value) {
        setMutualFollowersCount(value);
        return this;
    }

    public int getTotalFollowers() {
        return totalFollowers;
    }

    public void setTotalFollowers(int totalFollowers) {
        this.totalFollowers = totalFollowers;
    }

    public SimpleUser withTotalFollowers(int value) {
        setTotalFollowers(value);
        return this;
    }

    public boolean isIsFollower() {
        return isFollower;
    }

    public void setIsFollower(boolean isFollower) {
        this.isFollower = isFollower;
    }

    public SimpleUser withIsFollower(boolean value) {
        setIsFollower(value);
        return this;
    }

    public boolean isIsFollowing() {
        return isFollowing;
    }

    public void setIsFollowing(boolean isFollowing) {
        this.isFollowing = isFollowing;
    }

    public SimpleUser withIsFollowing(boolean value) {
        setIsFollowing(value);
        return this;
    }

    public boolean isIsFacebookFriend() {
        return isFacebookFriend;
    }

    public void setIsFacebookFriend(boolean isFacebookFriend) {
        this.isFacebookFriend = isFacebookFriend;
    }

    public SimpleUser withIsFacebookFriend(boolean value) {
        setIsFacebookFriend(value);
        return this;
    }

    public boolean isIsFeatured() {
        return isFeatured;
    }

    public void setIsFeatured(boolean isFeatured) {
        this.isFeatured = isFeatured;
    }

    public SimpleUser withIsFeatured(boolean value) {
        setIsFeatured(value);
        return this;
    }

    public boolean isIsGroupAdmin() {
        return isGroupAdmin;
    }

    public void setIsGroupAdmin(boolean isGroupAdmin) {
        this.isGroupAdmin = isGroupAdmin;
    }

    public SimpleUser withIsGroupAdmin(boolean value) {
        setIsGroupAdmin(value);
        return this;
    }

    /**
     * No setter exists for IsAnonymous; it changes only through the Parcel constructor or
     * reflective deserialization.
     */
    public boolean isAnonymous() {
        return IsAnonymous;
    }

    @Override
    public String toString() {
        // Returns the JSON produced by the shared Gson, so logging or string concatenation prints
        // the serialized fields rather than a short label.
        return Utils.getGson().toJson(this);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes only userId, matching equals: a null id gives 31 * 1 + 0 = 31, and users with the
        // same id share a hash whatever their other fields.
        result = prime * result + ((userId == null) ? 0 : userId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class comparison, so a subclass instance never equals a plain SimpleUser even with
        // the same userId.
        if (getClass() != obj.getClass())
            return false;
        SimpleUser other = (SimpleUser) obj;
        // Two null ids count as equal, so any two SimpleUsers without an id are equal to each
        // other; otherwise ids compare with String.equals.
        if (userId == null) {
            if (other.userId != null)
                return false;
        } else if (!userId.equals(other.userId))
            return false;
        return true;
    }

    public User toUser() {
        return toUser(this);
    }

    /**
     * The anonymous TypeToken subclass keeps the generic List<SimpleUser> type that erasure would
     * otherwise lose, so Gson builds SimpleUser elements instead of maps. A JSON array like
     * [{"UserId":"7"}] yields a one-element list.
     */
    public static List<SimpleUser> asList(String json) {
        Type lollipopList = new TypeToken<List<SimpleUser>>(){}.getType();
        List<SimpleUser> users = Utils.getGson().fromJson(json, lollipopList);
        return users;
    }



    /**
     * Reads fields in exactly the order writeToParcel writes them: five strings, two ints, then
     * nine flag bytes. Changing one side without the other misaligns every later field.
     */
    public SimpleUser(Parcel in) {
        this.userId = in.readString();
        this.name = in.readString();
        this.photoUrl = in.readString();
        this.email = in.readString();
        this.tagLine = in.readString();
        this.mutualFollowersCount = in.readInt();
        this.totalFollowers = in.readInt();
        // Booleans are stored as bytes, and any non-zero byte reads back as true.
        this.isFollower = in.readByte() != 0;
        this.isFollowing = in.readByte() != 0;
        this.isFacebookFriend = in.readByte() != 0;
        this.isFeatured = in.readByte() != 0;
        this.isGroupAdmin = in.readByte() != 0;
        this.IsPrivate = in.readByte() != 0;
        this.IsFollowRequestSent = in.readByte() != 0;
        this.IsFollowRequesting = in.readByte() != 0;
        this.IsAnonymous = in.readByte() != 0;
    }

    @NonNull
    @Override
    public String getTextForDisplayMode(MentionDisplayMode mode) {
        return name;
    }

    @Override
    public MentionDeleteStyle getDeleteStyle() {
        // FULL_DELETE makes a backspace into the mention remove the whole mention at once.
        return MentionDeleteStyle.FULL_DELETE;
    }

    /**
     * Parses userId as a decimal int, e.g. "42" gives 42; a null, non-numeric or out-of-int-range
     * id throws NumberFormatException.
     */
    public int getSuggestibleId() {
        return Integer.parseInt(userId);
    }

    @Override
    public String getSuggestiblePrimaryText() {
        return name;
    }

    @Override
    public int describeContents() {
        // Zero because the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.userId);
        dest.writeString(this.name);
        dest.writeString(this.photoUrl);
        dest.writeString(this.email);
        dest.writeString(this.tagLine);
        dest.writeInt(this.mutualFollowersCount);
        dest.writeInt(this.totalFollowers);
        dest.writeByte((byte) (isFollower ? 1 : 0));
        dest.writeByte((byte) (isFollowing ? 1 : 0));
        dest.writeByte((byte) (isFacebookFriend ? 1 : 0));
        dest.writeByte((byte) (isFeatured ? 1 : 0));
        dest.writeByte((byte) (isGroupAdmin ? 1 : 0));
        dest.writeByte((byte) (IsPrivate ? 1 : 0));
        dest.writeByte((byte) (IsFollowRequestSent ? 1 : 0));
        dest.writeByte((byte) (IsFollowRequesting ? 1 : 0));
        dest.writeByte((byte) (IsAnonymous ? 1 : 0));
    }

}
