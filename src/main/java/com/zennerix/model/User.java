/*
 * Holds the full user record, including profile, counts, relationship flags and an access token,
 * read from JSON through the shared Gson in Utils. Fields carry no annotations, so their
 * capitalized Java names serve as JSON keys unless that Gson applies a naming policy. Every field
 * has a getter and setter, and most also have a with... variant that returns this for chaining.
 * Identity is the UserId alone, and toSimpleUser produces the smaller SimpleUser.
 */
package com.zennerix.model;

import com.norrolor.Utils;

public class User {

    /**
     * Compared by equals and hashCode; all other fields are ignored for identity.
     */
    private String UserId;
    private String UserName;
    private String CreateDate;
    private String LastUpdateDate;
    private String LastActivityDate;
    /**
     * Inside this class the simple name UserProfile denotes this field in expressions, as in
     * UserProfile.getName() below; the fully qualified form names the type unambiguously.
     */
    private com.zennerix.model.UserProfile UserProfile;
    private String AccessToken;
    private int Role;
    private int TotalPosts;
    private int TotalFollowers;
    private int TotalFollowings;
    private boolean IsFollowing;
    private boolean IsFollower;
    private boolean IsBlock;
    private boolean IsPrivate;
    private boolean IsFollowRequestSent;
    private boolean IsFollowRequesting;

    /**
     * Delegates to the shared Gson; null input yields null, and fields absent from the JSON keep
     * Java defaults (null, 0, false).
     */
    public static User fromJson(String json) {
        return Utils.getGson().fromJson(json, User.class);
    }

    /**
     * The three request and privacy flags have getters and setters but no with... variant, so they
     * cannot be set inside a chain.
     */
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
        return UserId;
    }

    public void setUserId(String userId) {
        UserId = userId;
    }

    public User withUserId(String value) {
        setUserId(value);
        return this;
    }

    public String getUserName() {
        return UserName;
    }

    public void setUserName(String userName) {
        UserName = userName;
    }

    public User withUserName(String value) {
        setUserName(value);
        return this;
    }

    public String getCreateDate() {
        return CreateDate;
    }

    public void setCreateDate(String createDate) {
        CreateDate = createDate;
    }

    public User withCreateDate(String value) {
        setCreateDate(value);
        return this;
    }

    public String getLastUpdateDate() {
        return LastUpdateDate;
    }

    public void setLastUpdateDate(String lastUpdateDate) {
        LastUpdateDate = lastUpdateDate;
    }

    public User withLastUpdateDate(String value) {
        setLastUpdateDate(value);
        return this;
    }

    public String getLastActivityDate() {
        return LastActivityDate;
    }

    public void setLastActivityDate(String lastActivityDate) {
        LastActivityDate = lastActivityDate;
    }

    public User withLastActivityDate(String value) {
        setLastActivityDate(value);
        return this;
    }

    public com.zennerix.model.UserProfile getUserProfile() {
        return UserProfile;
    }

    public void setUserProfile(com.zennerix.model.UserProfile UserProfile) {
        this.UserProfile = UserProfile;
    }

    public User withUserProfile(com.zennerix.model.UserProfile value) {
        setUserProfile(value);
        return this;
    }

    public String getAccessToken() {
        return AccessToken;
    }

    public void setAccessToken(String accessToken) {
        AccessToken = accessToken;
    }

    public User withAccessToken(String value) {
        setAccessToken(value);
        return this;
    }

    public int getRole() {
        return Role;
    }

    public void setRole(int role) {
        Role = role;
    }

    public User withRole(int value) {
        setRole(value);
        return this;
    }

    public int getTotalPosts() {
        return TotalPosts;
    }

    public void setTotalPosts(int totalPosts) {
        TotalPosts = totalPosts;
    }

    public User withTotalPosts(int value) {
        setTotalPosts(value);
        return this;
    }

    public int getTotalFollowers() {
        return TotalFollowers;
    }

    public void setTotalFollowers(int totalFollowers) {
        TotalFollowers = totalFollowers;
    }

    public User withTotalFollowers(int value) {
        setTotalFollowers(value);
        return this;
    }

    public int getTotalFollowings() {
        return TotalFollowings;
    }

    public void setTotalFollowings(int totalFollowings) {
        TotalFollowings = totalFollowings;
    }

    public User withTotalFollowings(int value) {
        setTotalFollowings(value);
        return this;
    }

    public boolean isIsFollowing() {
        return IsFollowing;
    }

    public void setIsFollowing(boolean isFollowing) {
        IsFollowing = isFollowing;
    }

    public User withIsFollowing(boolean value) {
        setIsFollowing(value);
        return this;
    }

    public boolean isIsFollower() {
        return IsFollower;
    }

    public void setIsFollower(boolean isFollower) {
        IsFollower = isFollower;
    }

    public User withIsFollower(boolean value) {
        setIsFollower(value);
        return this;
    }

    public boolean isIsBlock() {
        return IsBlock;
    }

    public void setIsBlock(boolean isBlock) {
        IsBlock = isBlock;
    }

    public User withIsBlock(boolean value) {
        setIsBlock(value);
        return this;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only UserId feeds the hash, so it agrees with equals; with a null id the result is 31.
        result = prime * result + ((UserId == null) ? 0 : UserId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class match, so a subclass instance is never equal to a plain User.
        if (getClass() != obj.getClass())
            return false;
        User other = (User) obj;
        // Null ids match each other; otherwise ids are compared with String.equals, and every
        // other field is ignored.
        if (UserId == null) {
            if (other.UserId != null)
                return false;
        } else if (!UserId.equals(other.UserId))
            return false;
        return true;
    }

    /**
     * Requires a non-null UserProfile, since its name and photo are read directly; a User parsed
     * from JSON without a profile throws NullPointerException here. UserName, counts, token and
     * the private and request flags are dropped, so SimpleUser.toUser on the result gives a User
     * with a null UserName and a zero follower count.
     */
    public SimpleUser toSimpleUser() {

        return new SimpleUser()
                .withUserId(UserId)
                .withName(UserProfile.getName())
                .withPhotoUrl(UserProfile.getPhotoUrl())
                .withIsFollower(IsFollower)
                .withIsFollowing(IsFollowing)
                ;
    }

    @Override
    public String toString() {
        // Serializes every field the shared Gson includes, the nested UserProfile among them,
        // rather than producing a short label.
        return Utils.getGson().toJson(this);
    }


}
