/*
 * Adapts a list of posts to ListView rows, optionally headed by a user-suggestion card. When
 * suggestedUsers is non-empty, row 0 is the suggestion card and every post shifts down one row, so
 * getCount, getItem and getItemViewType all subtract one from the row index. Otherwise rows map
 * directly to posts. View type 2 is the suggestion card, type 1 is a photo-layout post drawn with
 * CardGallery, and type 0 is any other post drawn with CardText; recycled views are reused by
 * type. The posts list is the list passed to the constructor, and the mutators change it in place
 * and then notify.
 */
package com.zennerix.ui.wall;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.norrolor.AgmoEnum;
import com.norrolor.TimeUtil;
import com.norrolor.Utils;
import com.norrolor.widget.CardFooter;
import com.norrolor.widget.CardGallery;
import com.norrolor.widget.CardSuggestion;
import com.norrolor.widget.CardText;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zennerix.model.Photo;
import com.zennerix.model.Post;
import com.zennerix.model.SimpleUser;
import com.zennerix.ui.post.CardGalleryAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class HappeningAdapter extends BaseAdapter {
    private boolean showAuthor;
    private int position;

    /**
     * The owner sets these public fields before binding; getView applies each listener only when
     * it is non-null.
     */
    public boolean dismissPollVisibility;
    public CardFooter.BoostReportListener boostReportListener;
    public CardFooter.RetrieveLinkListener retrieveLinkListener;
    HidePostListener hidePostListener;

    // Card suggestion
    private List<SimpleUser> suggestedUsers = new ArrayList<>();
    private CardSuggestion.OnSwipeListener swipeListener;

    /**
     * The same list object passed to the constructor; ExploreFragment hands it to
     * PostHolder.replaceWithCached to update it in place.
     */
    public final List<Post> posts;
    private Context context;

    public HappeningAdapter(Context context, List<Post> posts, boolean showAuthor) {
        this.context = context;
        this.posts = posts;
        this.showAuthor = showAuthor;
    }

    // Public actions

    public final void appendPosts(@NonNull Collection<? extends Post> people) {
        posts.addAll(people);
        notifyDataSetChanged();
    }

    /**
     * Keeps the same list object and only changes its contents, so outside holders of posts see
     * the new content.
     */
    public final void replacePosts(List<Post> people) {
        posts.clear();
        posts.addAll(people);
        notifyDataSetChanged();
    }
    
    /**
     * Also drops the suggestions, so row 0 maps to a post again and getCount equals the post
     * count.
     */
    public final void clearAll() {
        suggestedUsers.clear();
        posts.clear();
        notifyDataSetChanged();
    }

    public final void removePost(String postId){
        for(int i = 0;i<posts.size();i++){
            // IDs are compared ignoring case, and the list is notified after each removal.
            if(posts.get(i).getPostId().equalsIgnoreCase(postId)){
                posts.remove(i);
                notifyDataSetChanged();
            }
        }
    }
    
    public final void setSuggestions(@NonNull List<SimpleUser> users, CardSuggestion.OnSwipeListener listener) {
        // Keeps the list by reference; passing an empty list hides the suggestion card.
        suggestedUsers = users;
        swipeListener = listener;
        notifyDataSetChanged();
    }
    
    // List View interface
    
    @Override
    public int getViewTypeCount() {
        // Must cover every value getItemViewType returns: 0, 1 and 2.
        return  3;
    }
    
    @Override
    public int getItemViewType(int position) {
        if(position == 0 && hasSuggestions()){
            return 2;
        }
        else {
            // With suggestions shown, row 3 maps to posts.get(2); without them, it maps to
            // posts.get(3).
            Post post = posts.get(hasSuggestions() ? position-1 : position);
            AgmoEnum.PostLayout layout = Utils.resolvePostLayout(post);
            return layout == AgmoEnum.PostLayout.PHOTO ? 1 : 0;
        }
    }

    private boolean hasSuggestions() {
        // A null list counts as no suggestions.
        return suggestedUsers != null && ! suggestedUsers.isEmpty();
    }

    @Override
    public int getCount() {
        return hasSuggestions() ? posts.size()+1 : posts.size();
    }

    @Override
    public Object getItem(int i) {
        // Row 0 returns the suggestion list itself rather than a Post, which is why that row is
        // disabled for clicks.
        return (i == 0 && hasSuggestions()) ? suggestedUsers : posts.get(hasSuggestions() ? i-1 : i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports ID 0.
        return 0;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int i) {
        //do not allow user to click on suggestion
        return !hasSuggestions() || i != 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        this.position = i;
        
        // check if user suggestion is needed
        if (getItemViewType(i) == 2) {
            
            // A recycled view is reused as is; ListView only passes a view of the same type back.
            if (view == null) {
                view = new CardSuggestion(context);
            }
            
            CardSuggestion card = (CardSuggestion) view;
            card.setData(suggestedUsers);
            card.setOnSwipeListener(swipeListener);
            
        } else {
            final Post post = (Post) getItem(i);

            if(post != null) {
                switch (getItemViewType(i)) {
                    case 1:
                        if (view == null) {
                            view = new CardGallery(context);
                        }
                        CardGallery item = (CardGallery) view;

                        if (boostReportListener != null) {
                            item.setReportListener(boostReportListener);
                        }
                        if (retrieveLinkListener != null) {
                            item.setRetrieveLinkListener(retrieveLinkListener);
                        }
                        if (hidePostListener != null) {
                            item.setHidePostListener(hidePostListener);
                        }
                        item.setDismissPollVisibility(dismissPollVisibility);

                        // The card's fields are set before binding, because the footer and header
                        // read the listeners and showAuthor from the card.
                        item.post = post;
                        item.showAuthor = showAuthor;
                        item.footer.setBoostReportListener(item.reportListener);
                        item.footer.setOnRetrieveLink(item.retrieveLinkListener);
                        item.header.bindPost(post, item.showAuthor);
                        item.footer.bindPost(post);

                        // question text, followed by the tagged users if any
                        Spannable question = Utils.buildMentionSpans(item.question.getContext(), post.getQuestion());
                        if (post.getTagUsers().isEmpty()) {
                            item.question.setText(question);
                            if (question.getSpans(0, question.length(), ClickableSpan.class).length > 0) {
                                item.question.setMovementMethod(LinkMovementMethod.getInstance());
                            } else {
                                item.question.setMovementMethod(null);
                            }
                        } else {
                            item.textBuffer.clear();
                            item.textBuffer.append(question).append(" - ");
                            Utils.appendUserNames(item.getContext(), post.getTagUsers(), item.textBuffer);
                            item.question.setText(item.textBuffer);
                            item.question.setMovementMethod(LinkMovementMethod.getInstance());
                        }
                        // Web URLs are linkified after the text is set, on top of any mention
                        // spans.
                        Linkify.addLinks(item.question, Linkify.WEB_URLS);

                        // A post that allows multiple likes and has a private result shows
                        // "Multiple Votes and Private Result"; a single-vote post without one
                        // shows "Single Vote".
                        String voteType = "";
                        String resultType = "";
                        if (post.isAllowMultipleLikes()) {
                            voteType = "Multiple Votes";
                        }
                        if (!post.isAllowMultipleLikes()) {
                            voteType = "Single Vote";
                        }
                        if (post.getPaidFeatures() != null && post.getPaidFeatures().isPrivateResult()) {
                            resultType = "Private Result";
                        }
                        if (!TextUtils.isEmpty(voteType) && !TextUtils.isEmpty(resultType)) {
                            item.resultType.setText(voteType + " and " + resultType);
                        } else if (!TextUtils.isEmpty(voteType)) {
                            item.resultType.setText(voteType);
                        } else if (!TextUtils.isEmpty(resultType)) {
                            item.resultType.setText(resultType);
                        }

                        if (post.getPhotos().isEmpty()) {
                            // The old drawable is cleared so a recycled card does not keep the
                            // previous post's picture.
                            item.questionPic.setImageDrawable(null);
                            item.imageLayout.setVisibility(View.GONE);
                        } else {
                            item.imageLayout.setVisibility(View.VISIBLE);
                            // Only the first photo's thumbnail is shown on the card.
                            ImageLoader.getInstance().displayImage(((Photo) post.getPhotos().get(0)).getThumbnailUrl(), item.questionPic);
                        }

                        if (!TextUtils.isEmpty(post.getVideoUrl())) {
                            item.playButton.setVisibility(View.VISIBLE);
                        } else {
                            item.playButton.setVisibility(View.GONE);
                        }

                        // the link preview is only shown when there is no photo
                        if (item.imageLayout.getVisibility() != View.VISIBLE) {
                            item.previewUrl.bind(post.getPostedUrlModel());
                        } else {
                            item.previewUrl.bind(null);
                        }

                        // Each card view creates its gallery adapter once, and the adapter is
                        // reused when the card is recycled.
                        if (item.adapter == null) {
                            item.adapter = new CardGalleryAdapter(item.getContext());
                            item.gallery.setAdapter(item.adapter);
                        }

                        // The add-option button shows only when the post allows suggestions and
                        // has not expired; its tag carries the post ID.
                        if (post.isAllowSuggest() && !TimeUtil.isPast(post.getExpiryDate())) {
                            item.addOptionView.setVisibility(View.VISIBLE);
                            item.addOptionView.setTag(post.getPostId());
                        } else {
                            item.addOptionView.setVisibility(View.GONE);
                        }
                        item.adapter.setPost(post);

                        break;
                    default:
                        if (view == null) {
                            // Every non-photo layout falls through to the text card.
                            view = new CardText(context);
                        }

                        CardText item2 = (CardText) view;
                        if (boostReportListener != null) {
                            item2.setReportListener(boostReportListener);
                        }
                        if (retrieveLinkListener != null) {
                            item2.setRetrieveLinkListener(retrieveLinkListener);
                        }
                        if (hidePostListener != null) {
                            item2.setHidePostListener(hidePostListener);
                        }
                        item2.setDismissPollVisibility(dismissPollVisibility);
                        item2.bindPost(post, showAuthor);

                        break;
                }
            }
        }

        return view;
    }
}
