/*
 * Holds one post as exchanged in JSON: Gson fills the fields by reflection through fromJson,
 * mapping capitalised keys such as PostId onto camel-case fields via @SerializedName, and toString
 * writes the object back out through the same shared Gson from Utils.getGson(). Most fields have a
 * getter, a setter and a with-method that returns this, so a post can be built as one chain such
 * as new Post().withQuestion(q).withIsAnonymous(true). Identity rests on postId alone, because
 * equals and hashCode look at no other field. Two share flags travel with the object without
 * @Expose and change only through chained setters.
 */
package com.zennerix.model;

import android.support.annotation.Nullable;

import com.norrolor.Utils;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain mutable holder with no locking; accessors and Gson read and write the fields directly, so
 * one instance shared across threads needs outside coordination.
 */
public class Post {

    @Expose
    @SerializedName("PostId")
    private String postId;
    
    @Expose
    @SerializedName("User")
    private SimpleUser user;
    
    @Expose
    @SerializedName("CreateDate") 
    private String createDate;
    
    @Expose
    @SerializedName("LastUpdateDate")
    private String lastUpdateDate;
    
    @Expose
    @SerializedName("LastActivityDate")
    private String lastActivityDate;
    
    @Expose
    @SerializedName("ExpiryDate")
    private String expiryDate;
    
    @Expose
    @SerializedName("Question")
    private String question;
    
    @Expose
    @SerializedName("IsHideResult")
    private boolean isHideResult;
    
    @Expose
    @SerializedName("PostStatus")
    private int postStatus;
    
    @Expose
    @SerializedName("AllowSuggest")
    private boolean allowSuggest;
    
    @Expose
    @SerializedName("AllowMultipleLikes") 
    private boolean allowMultipleLikes;
    
    @Expose
    @SerializedName("IsAnonymous")
    private boolean isAnonymous;
    
    @Expose
    @SerializedName("IsPrivate")
    private boolean isPrivate;

    @Expose
    private boolean IsPrivateResult;

    @Expose
    @SerializedName("PostTarget")
    private int postTarget;

    @Expose
    @SerializedName("PostLayout")
    private int postLayout;
    
    @Expose
    @SerializedName("LikesCount")
    private int likesCount;

    @Expose
    @SerializedName("CommentsCount")
    private int commentsCount;

    @Expose
    @SerializedName("ViewsCount")
    private int viewsCount;

    @Expose
    @SerializedName("FavouriteCount")
    private int favouriteCount;

    @Expose
    @SerializedName("SpamsCount")
    private int spamsCount;

    @Expose
    @SerializedName("ChoiceLikeCount")
    private int choiceLikeCount;

    @Expose
    @SerializedName("VideoUrl")
    private String videoUrl;

    @Expose
    @SerializedName("WebsiteLink")
    private String websiteLink;

    @Expose
    @SerializedName("IsLiked")
    private boolean isLiked;

    @Expose
    @SerializedName("IsBookmarked")
    private boolean isBookmarked;

    @Expose
    @SerializedName("IsNewGroupPost")
    private boolean isNewGroupPost;
    
    /**
     * The three lists start empty, so a post made with new, or parsed from JSON that lacks the
     * key, returns a non-null list; a JSON null for the key or a null passed to a setter or
     * with-method still replaces the list with null.
     */
    @Expose
    @SerializedName("Photos")
    private List<Photo> photos = new ArrayList<Photo>();

    @Expose
    @SerializedName("Choices")
    private List<Choice> choices = new ArrayList<Choice>();

    @Expose
    @SerializedName("TagUsers")
    private List<SimpleUser> tagUsers = new ArrayList<SimpleUser>();

    /**
     * The default key here is isDeleted with a lower-case i, unlike the capitalised keys above,
     * because it is taken from the field name.
     */
    @Expose
    private boolean isDeleted;

    @Expose
    private ScrapedData PostedUrlModel;

    /**
     * Has only a getter in this class, so within it the value arrives only through Gson parsing.
     */
    @Expose
    private MyRewards UserReward;

    // Local share flags, not annotated with @Expose
    private boolean fbShare = false;
    private boolean twShare = false;

    public static Post fromJson(String json) {
        // Gson returns null for a null input and throws JsonSyntaxException on malformed JSON;
        // fields whose keys are absent keep their initial values, such as the empty lists.
        return Utils.getGson().fromJson(json, Post.class);
    }

    public String getPostId() {
        return postId;
    }
    public void setPostId(String postId) {
        this.postId = postId;
    }
    /**
     * Each with-method sets the field and returns this, so calls chain; the plain setters do the
     * same assignment but return nothing.
     */
    public Post withPostId(String postId) {
        this.postId = postId;
        return this;
    }

    public SimpleUser getUser() {
        return user;
    }
    public void setUser(SimpleUser user) {
        this.user = user;
    }
    public Post withUser(SimpleUser user) {
        this.user = user;
        return this;
    }

    public String getCreateDate() {
        return createDate;
    }
    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }
    public Post withCreateDate(String createDate) {
        this.createDate = createDate;
        return this;
    }

    public String getLastUpdateDate() {
        return lastUpdateDate;
    }
    public void setLastUpdateDate(String lastUpdateDate) {
        this.lastUpdateDate = lastUpdateDate;
    }
    public Post withLastUpdateDate(String lastUpdateDate) {
        this.lastUpdateDate = lastUpdateDate;
        return this;
    }

    public String getLastActivityDate() {
        return lastActivityDate;
    }
    public void setLastActivityDate(String lastActivityDate) {
        this.lastActivityDate = lastActivityDate;
    }
    public Post withLastActivityDate(String lastActivityDate) {
        this.lastActivityDate = lastActivityDate;
        return this;
    }

    public String getExpiryDate() {
        return expiryDate;
    }
    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }
    public Post withExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
        return this;
    }

    public String getQuestion() {
        return question;
    }
    public void setQuestion(String question) {
        this.question = question;
    }
    public Post withQuestion(String question) {
        this.question = question;
        return this;
    }

    public boolean isHideResult() {
        return isHideResult;
    }
    public void setIsHideResult(boolean isHideResult) {
        this.isHideResult = isHideResult;
    }
    public Post withIsHideResult(boolean isHideResult) {
        this.isHideResult = isHideResult;
        return this;
    }

    public int getPostStatus() {
        return postStatus;
    }
    public void setPostStatus(int postStatus) {
        this.postStatus = postStatus;
    }

    public boolean isAllowSuggest() {
        return allowSuggest;
    }
    public void setAllowSuggest(boolean allowSuggest) {
        this.allowSuggest = allowSuggest;
    }
    public Post withAllowSuggest(boolean allowSuggest) {
        this.allowSuggest = allowSuggest;
        return this;
    }

    public boolean isAllowMultipleLikes() {
        return allowMultipleLikes;
    }
    public void setAllowMultipleLikes(boolean allowMultipleLikes) {
        this.allowMultipleLikes = allowMultipleLikes;
    }
    public Post withAllowMultipleLikes(boolean allowMultipleLikes) {
        this.allowMultipleLikes = allowMultipleLikes;
        return this;
    }

    public boolean isIsAnonymous() {
        return isAnonymous;
    }
    public void setIsAnonymous(boolean isAnonymous) {
        this.isAnonymous = isAnonymous;
    }
    public Post withIsAnonymous(boolean isAnonymous) {
        this.isAnonymous = isAnonymous;
        return this;
    }

    public boolean isPrivate() {
        return isPrivate;
    }
    public void setIsPrivate(boolean isPrivate) {
        this.isPrivate = isPrivate;
    }
    public Post withIsPrivate(boolean isPrivate) {
        this.isPrivate = isPrivate;
        return this;
    }

    /**
     * Reads the same IsPrivateResult field that withIsPrivateResult writes; PurchaseFeature keeps
     * a flag of the same name of its own, and nothing in this class ties the two together.
     */
    public boolean isPrivateResult() {
        return IsPrivateResult;
    }
    public Post withIsPrivateResult(boolean isPrivateResult) {
        IsPrivateResult = isPrivateResult;
        return this;
    }

    public int getPostTarget() {
        return postTarget;
    }
    public void setPostTarget(int targetAudience) {
        this.postTarget = targetAudience;
    }
    public Post withPostTarget(int targetAudience) {
        this.postTarget = targetAudience;
        return this;
    }

    public int getPostLayout() {
        return postLayout;
    }
    public void setPostLayout(int targetAudience) {
        this.postLayout = targetAudience;
    }
    public Post withPostLayout(int targetAudience) {
        this.postLayout = targetAudience;
        return this;
    }

    public int getLikesCount() {
        return likesCount;
    }
    public void setLikesCount(int likesCount) {
        this.likesCount = likesCount;
    }
    public Post withLikesCount(int likesCount) {
        this.likesCount = likesCount;
        return this;
    }

    public int getCommentsCount() {
        return commentsCount;
    }
    public void setCommentsCount(int commentsCount) {
        this.commentsCount = commentsCount;
    }
    public Post withCommentsCount(int commentsCount) {
        this.commentsCount = commentsCount;
        return this;
    }

    public int getViewsCount() {
        return viewsCount;
    }
    public void setViewsCount(int viewsCount) {
        this.viewsCount = viewsCount;
    }
    public Post withViewsCount(int viewsCount) {
        this.viewsCount = viewsCount;
        return this;
    }

    public int getFavouriteCount() {
        return favouriteCount;
    }
    public void setFavouriteCount(int favouriteCount) {
        this.favouriteCount = favouriteCount;
    }
    public Post withFavouriteCount(int favouriteCount) {
        this.favouriteCount = favouriteCount;
        return this;
    }

    public int getSpamsCount() {
        return spamsCount;
    }
    public void setSpamsCount(int spamsCount) {
        this.spamsCount = spamsCount;
    }
    public Post withSpamsCount(int spamsCount) {
        this.spamsCount = spamsCount;
        return this;
    }

    public int getChoiceLikeCount() {
        return choiceLikeCount;
    }
    public void setChoiceLikeCount(int choiceLikeCount) {
        this.choiceLikeCount = choiceLikeCount;
    }
    public Post withChoiceLikeCount(int choiceLikeCount) {
        this.choiceLikeCount = choiceLikeCount;
        return this;
    }

    public String getVideoUrl() {
        return videoUrl;
    }
    /**
     * The video URL has a with-method but no plain setter; both paths, with-method or parsing,
     * fill the same field.
     */
    public Post withVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
        return this;
    }

    public String getWebsiteLink() {
        return websiteLink;
    }
    public void setWebsiteLink(String websiteLink) {
        this.websiteLink = websiteLink;
    }
    public Post withWebsiteLink(String websiteLink) {
        this.websiteLink = websiteLink;
        return this;
    }

    public boolean isIsLiked() {
        return isLiked;
    }
    public void setIsLiked(boolean isLiked) {
        this.isLiked = isLiked;
    }
    public Post withIsLiked(boolean isLiked) {
        this.isLiked = isLiked;
        return this;
    }

    public boolean isIsBookmarked() {
        return isBookmarked;
    }
    public void setIsBookmarked(boolean isBookmarked) {
        this.isBookmarked = isBookmarked;
    }
    public Post withIsBookmarked(boolean isBookmarked) {
        this.isBookmarked = isBookmarked;
        return this;
    }

    public boolean isIsNewGroupPost() {
        return isNewGroupPost;
    }
    public void setIsNewGroupPost(boolean isNewGroupPost) {
        this.isNewGroupPost = isNewGroupPost;
    }
    public Post withIsNewGroupPost(boolean isNewGroupPost) {
        this.isNewGroupPost = isNewGroupPost;
        return this;
    }

    /**
     * Returns the live list rather than a copy, so adding or removing photos through the returned
     * list changes this post and what toString writes.
     */
    public List<Photo> getPhotos() {
        return photos;
    }
    public void setPhotos(List<Photo> photos) {
        this.photos = photos;
    }
    public Post withPhotos(List<Photo> photos) {
        this.photos = photos;
        return this;
    }

    public List<Choice> getChoices() {
        return choices;
    }
    public void setChoices(List<Choice> choices) {
        this.choices = choices;
    }
    public Post withChoices(List<Choice> choices) {
        this.choices = choices;
        return this;
    }

    public List<SimpleUser> getTagUsers() {
        return tagUsers;
    }
    public void setTagUsers(List<SimpleUser> tagUsers) {
        this.tagUsers = tagUsers;
    }
    public Post withTagUsers(List<SimpleUser> tagUsers) {
        this.tagUsers = tagUsers;
        return this;
    }

    public boolean isIsDeleted() {
        return isDeleted;
    }
    public void setIsDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }
    public Post withIsDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
        return this;
    }

    @Nullable
    public ScrapedData getPostedUrlModel() {
        return this.PostedUrlModel;
    }
    public void setPostedUrlModel(ScrapedData value) {
        this.PostedUrlModel = value;
    }
    public Post withPostedUrlModel(ScrapedData value) {
        this.PostedUrlModel = value;
        return this;
    }

    @Nullable
    public MyRewards getUserReward() {
        return this.UserReward;
    }

    public boolean getShareToFacebook() {
        return fbShare;
    }
    public boolean getShareToTwitter() {
        return twShare;
    }
    public Post withShareToFacebook(boolean sharing) {
        this.fbShare = sharing;
        return this;
    }
    public Post withShareToTwitter(boolean sharing) {
        this.twShare = sharing;
        return this;
    }

    /**
     * Declared among the methods, yet Gson treats it like the other fields: read and written under
     * the default key PaidFeatures, and null when absent.
     */
    @Expose
    private PurchaseFeature PaidFeatures;
    @Nullable
    public PurchaseFeature getPaidFeatures() { return PaidFeatures; }
    public void setPaidFeatures(PurchaseFeature v) {PaidFeatures = v;}

    // -------- Overriding Hashcode and Equals -----------

    @Override
    public int hashCode() {
        // Only postId feeds the hash, matching equals: a null id gives 31*1 + 0 = 31, and the id a
        // gives 31 + 97 = 128, so posts that equals treats as the same also hash the same.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((postId == null) ? 0 : postId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Same reference is equal at once, before any field is read.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Comparing getClass rather than using instanceof means an instance of a subclass never
        // equals a plain Post, even with the same postId.
        if (getClass() != obj.getClass())
            return false;
        Post other = (Post) obj;
        // Two posts whose postId is null count as equal, and both hash to 31, so a set or map
        // holds at most one of them.
        if (postId == null) {
            if (other.postId != null)
                return false;
        } else if (!postId.equals(other.postId))
            return false;
        return true;
    }

    @Override
    public String toString() {
        // The text is whatever the shared Gson serialises, so which fields appear depends on how
        // that instance treats @Expose and nulls.
        return Utils.getGson().toJson(this);
    }

}
