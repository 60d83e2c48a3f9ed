/*
 * A comment with its author, creation date, text and reward, parsed from JSON through the shared
 * Gson from Utils. Identity rests on CommentId alone: equals and hashCode compare only that field,
 * so two instances from separate responses count as the same comment. Ordering instead rests on
 * CreateDate, parsed through TimeUtil.
 */
package com.zennerix.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.norrolor.TimeUtil;
import com.norrolor.Utils;
import com.google.gson.Gson;

public class Comment implements Comparable<Comment> {

    private String CommentId;
    private SimpleUser User;
    private String CreateDate;
    private String Text;
    /**
     * Null when the JSON has no UserReward key, which is why its getter is marked Nullable.
     */
    private MyRewards UserReward;

    public static Comment fromJson(String json) {

        final Gson gson = Utils.getGson();
        final Comment result = gson.fromJson(json, Comment.class);

        return result;
    }

    public String getCommentId() {
        return CommentId;
    }

    public void setCommentId(String commentId) {
        this.CommentId = commentId;
    }

    public Comment withCommentId(String commentId) {
        this.CommentId = commentId;
        return this;
    }

    public SimpleUser getUser() {
        return User;
    }

    public void setUser(SimpleUser user) {
        this.User = user;
    }

    public Comment withUser(SimpleUser user) {
        this.User = user;
        return this;
    }

    public String getCreateDate() {
        return CreateDate;
    }

    public void setCreateDate(String createDate) {
        this.CreateDate = createDate;
    }

    public Comment withCreateDate(String createDate) {
        this.CreateDate = createDate;
        return this;
    }

    public String getText() {
        return Text;
    }

    public void setText(String text) {
        this.Text = text;
    }

    public Comment withText(String text) {
        this.Text = text;
        return this;
    }

    @Nullable
    public MyRewards getUserReward() {
        return UserReward;
    }

    @Override
    public String toString() {
        return Utils.getGson().toJson(this);
    }

    /**
     * Hashes only CommentId, matching equals; a null id gives 31 * 1 + 0 = 31.
     */
    @Override
    public int hashCode() {

        final int prime = 31;
        int result = 1;

        result = prime * result + ((CommentId == null) ? 0 : CommentId.hashCode());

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

        Comment other = (Comment) obj;

        // Two comments with null ids count as equal.
        if (CommentId == null) {
            if (other.CommentId != null) {
                return false;
            }
        } else if (!CommentId.equals(other.CommentId)) {
            return false;
        }

        return true;
    }

    // Newest comments sort first
    @Override
    public int compareTo(@NonNull Comment another) {
        // Parses both dates for each test. If this comment is older it returns 1 and sorts after
        // the other, so a comment created earlier lands below one created later; equal dates
        // return 0.
        if (TimeUtil.parseDate(CreateDate).before(TimeUtil.parseDate(another.CreateDate))) {
            return 1;
        } else if (TimeUtil.parseDate(CreateDate).after(TimeUtil.parseDate(another.CreateDate))) {
            return -1;
        }
        return 0;
    }

}
