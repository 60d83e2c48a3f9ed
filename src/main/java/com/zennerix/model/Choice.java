/*
 * A poll choice read from and written to JSON through the shared Gson from Utils: its text, link,
 * like and comment counts, tagged users, author, photos and reward. Each settable field has a
 * plain setter and a with... variant that sets the field and returns this, so several fields can
 * be set in one chained expression. toString serializes the whole object back to JSON with the
 * same Gson that fromJson reads with.
 */
package com.zennerix.model;

import com.norrolor.Utils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * A choice of a particular poll.
 */
public class Choice {

    private String ChoiceId;
    private String Text;
    private String URL;
    private int LikesCount;
    private int CommentsCount;
    private boolean IsLiked;

    /**
     * Starts empty, so a choice built in code, or parsed from JSON without TagUsers, has a list
     * instead of null. The setters below store the given reference rather than copying it.
     */
    private List<SimpleUser> TagUsers = new ArrayList<SimpleUser>();
    private SimpleUser User;
    private String CreateDate;
    private List<Photo> Photos = new ArrayList<Photo>();

    /**
     * There is no setter, so this is filled only when the JSON carries UserReward; otherwise
     * getUserReward returns null.
     */
    private MyRewards UserReward;

    /**
     * Parses one JSON object; null or empty input gives null rather than an empty choice.
     */
    public static Choice fromJson(String json) {

        final Gson gson = Utils.getGson();
        final Choice result = gson.fromJson(json, Choice.class);

        return result;
    }

    public String getChoiceId() {
        return ChoiceId;
    }

    public void setChoiceId(String choiceId) {
        this.ChoiceId = choiceId;
    }

    public Choice withChoiceId(String choiceId) {
        this.ChoiceId = choiceId;
        return this;
    }

    public String getText() {
        return Text;
    }

    public void setText(String text) {
        this.Text = text;
    }

    public Choice withText(String text) {
        this.Text = text;
        return this;
    }

    /**
     * Like UserReward, URL has no setter and gets a value only through deserialization.
     */
    public String getURL() {
        return URL;
    }

    public int getLikesCount() {
        return LikesCount;
    }

    public void setLikesCount(int likesCount) {
        this.LikesCount = likesCount;
    }

    public Choice withLikesCount(int likesCount) {
        this.LikesCount = likesCount;
        return this;
    }

    public int getCommentsCount() {
        return CommentsCount;
    }

    public void setCommentsCount(int commentsCount) {
        this.CommentsCount = commentsCount;
    }

    public Choice withCommentsCount(int commentsCount) {
        this.CommentsCount = commentsCount;
        return this;
    }

    public List<SimpleUser> getTagUsers() {
        return TagUsers;
    }

    public void setTagUsers(List<SimpleUser> tagUsers) {
        this.TagUsers = tagUsers;
    }

    public Choice withTagUsers(List<SimpleUser> tagUsers) {
        this.TagUsers = tagUsers;
        return this;
    }

    public SimpleUser getUser() {
        return User;
    }

    public void setUser(SimpleUser user) {
        this.User = user;
    }

    public Choice withUser(SimpleUser user) {
        this.User = user;
        return this;
    }

    public String getCreateDate() {
        return CreateDate;
    }

    public void setCreateDate(String createDate) {
        this.CreateDate = createDate;
    }

    public Choice withCreateDate(String createDate) {
        this.CreateDate = createDate;
        return this;
    }

    public List<Photo> getPhotos() {
        return Photos;
    }

    public void setPhotos(List<Photo> photos) {
        this.Photos = photos;
    }

    public Choice withPhotos(List<Photo> photos) {
        this.Photos = photos;
        return this;
    }

    public boolean isIsLiked() {
        return IsLiked;
    }

    public void setIsLiked(boolean isLiked) {
        this.IsLiked = isLiked;
    }

    public Choice withIsLiked(boolean isLiked) {
        this.IsLiked = isLiked;
        return this;
    }

    public MyRewards getUserReward() {
        return UserReward;
    }

    @Override
    public String toString() {

        // Writes nested users, photos and the reward as well, so the output has the same shape
        // fromJson reads.
        return Utils.getGson().toJson(this);
    }
}
