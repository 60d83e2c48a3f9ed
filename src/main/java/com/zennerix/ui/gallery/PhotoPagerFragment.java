/*
 * Shows one choice of a post as a zoomable photo page with a like toggle and a comments button,
 * for use inside a pager. The host activity supplies the Post through IGetPost in onAttach, and
 * newInstance supplies the choice id through arguments. onCreateView picks the matching Choice and
 * binds the views, then onViewCreated loads the first photo and wires the listeners. A like
 * changes the Choice in place, refreshes the label and enqueues a LikePostOrChoiceJob, while
 * updateLikeState decides whether the checkbox stays usable and runs again whenever the page
 * becomes visible.
 */
package com.zennerix.ui.gallery;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.norrolor.AgmoEnum;
import com.norrolor.PrefUtil;
import com.norrolor.TimeUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.zennerix.MyApplication;
import com.zennerix.R;
import com.zennerix.job.LikePostOrChoiceJob;
import com.zennerix.model.Choice;
import com.zennerix.model.Photo;
import com.zennerix.model.Post;
import com.zennerix.ui.wall.HappeningDetailActivity;
import com.zennerix.util.PostUtil;

import java.util.List;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoPagerFragment extends Fragment {
    /**
     * Image loading settings shared by every instance and built once in the static block: disk
     * caching, a placeholder while loading, on failure or for an empty URI, a 300 ms fade-in,
     * RGB_565 bitmaps downsampled by whole-number factors, and EXIF orientation honoured.
     */
    private static DisplayImageOptions displayOptions;

    static {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.cacheOnDisk(true);
        builder.resetViewBeforeLoading(true);
        builder.showImageForEmptyUri(R.drawable.image_ph);
        builder.showImageOnFail(R.drawable.image_ph);
        builder.showImageOnLoading(R.drawable.image_ph);
        builder.displayer(new FadeInBitmapDisplayer(300));
        DisplayImageOptions.Builder configured = builder.bitmapConfig(Bitmap.Config.RGB_565);
        configured.imageScaleType(ImageScaleType.IN_SAMPLE_INT);
        configured.considerExifParams(true);

        displayOptions = configured.build();
    }

    /**
     * The choice id travels in the arguments bundle so it is still there when the system recreates
     * the fragment; the post itself is fetched from the host on each attach.
     */
    public static PhotoPagerFragment newInstance(String choiceId) {
        PhotoPagerFragment fragment = new PhotoPagerFragment();
        Bundle args = new Bundle();
        args.putString("choice_id", choiceId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Tapping the photo flips the view's system UI visibility between 0 and 1 and hides or shows
     * the action bar to match, so taps toggle between a bare image and the normal chrome; below
     * Ice Cream Sandwich taps do nothing.
     */
    private final PhotoViewAttacher.OnViewTapListener tapListener = new PhotoViewAttacher.OnViewTapListener() {
        @Override
        public final void onViewTap(final View view, float x, float y) {
            if (Build.VERSION.SDK_INT
                    >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                if (view.getSystemUiVisibility() == 1) {
                    view.setSystemUiVisibility(0);
                    getActionBar().show();
                } else {
                    view.setSystemUiVisibility(1);
                    getActionBar().hide();
                }
            }
        }
    };

    private final View.OnClickListener commentsClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reacts only to the comments button, opening the detail screen for this post
                    // and choice.
                    if (v == commentsButton) {
                        HappeningDetailActivity.startWithChoice(getActivity(), post.getPostId(),
                                choice.getChoiceId(), false);
                    }
                }
            };

    private final CompoundButton.OnCheckedChangeListener likeChangeListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                    // Anonymous users on a sponsored post have their check undone and get a toast;
                    // in every other case they follow the same counting path as signed-in users.
                    if (PrefUtil.isAnon(getActivity()) ) {

                        // anonymous users may not like choices of sponsored posts
                        if (post.getPostTarget() == AgmoEnum.PostTarget.SPONSORED.code) {
                            likeCheckBox.setChecked(false);
                            Toast.makeText(getActivity(), R.string.anonymous_warning, Toast.LENGTH_SHORT).show();
                        } else {
                            // The count moves with the new state: 4 likes become 5 on check and 3
                            // on uncheck; the Choice is changed in place, so the label and later
                            // updateLikeState calls see the new value.
                            int oldCount = choice.getLikesCount();
                            int newCount;
                            if (checked) {
                                newCount = oldCount + 1;
                                buttonView.startAnimation(likeAnimation);
                                PostUtil.containsLikedChoice(post.getChoices());
                            } else {
                                newCount = oldCount - 1;
                            }
                            choice.setIsLiked(checked);
                            choice.setLikesCount(newCount);
                            if (checked) {
                                // A checked box is disabled at once, so a like cannot be taken
                                // back from this view.
                                likeCheckBox.setEnabled(false);
                            }
                            buttonView.setText(PostUtil.formatResultCount(getActivity(), post, choice));

                            // The job is queued only after the local Choice and label are updated,
                            // so the new count shows without waiting for it; the job also carries
                            // whether the user is anonymous.
                            MyApplication.enqueueJob(new LikePostOrChoiceJob(checked, post.getPostId(), choice.getChoiceId(),
                                    PrefUtil.isAnon(getContext())));
                        }

                    } else {
                        // Signed-in users take the same steps as permitted anonymous ones: adjust
                        // the count, update the Choice, disable on like, relabel and queue the
                        // job.
                        int oldCount = choice.getLikesCount();
                        int newCount;
                        if (checked) {
                            newCount = oldCount + 1;
                            buttonView.startAnimation(likeAnimation);
                            PostUtil.containsLikedChoice(post.getChoices());
                        } else {
                            newCount = oldCount - 1;
                        }
                        choice.setIsLiked(checked);
                        choice.setLikesCount(newCount);
                        if (checked) {
                            likeCheckBox.setEnabled(false);
                        }
                        buttonView.setText(PostUtil.formatResultCount(getActivity(), post, choice));

                        MyApplication.enqueueJob(new LikePostOrChoiceJob(checked, post.getPostId(), choice.getChoiceId(),
                                PrefUtil.isAnon(getContext())));
                    }

                }
            };



    private Animation likeAnimation;

    /**
     * Set in onAttach from the host; onCreateView and the listeners read it without a null check,
     * so the host must implement IGetPost.
     */
    private Post post;
    /**
     * The Choice matching the choice_id argument, picked in onCreateView; it stays null when no
     * choice matches, and onViewCreated dereferences it, so the id must belong to the post.
     */
    private Choice choice;
    private PhotoView photoView;
    private Button commentsButton;
    private CheckBox likeCheckBox;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof IGetPost){
            post = ((IGetPost) context).getPost();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_photo_pager, container, false);

        String choiceId = this.getArguments().getString("choice_id");
        List<Choice> choices = post.getChoices();
        // TextUtils.equals treats two nulls as equal, so a null id matches a choice whose id is
        // also null; the first match wins.
        for (int i = 0, n = choices.size(); i < n; ++i) {
            Choice choice = choices.get(i);
            if (TextUtils.equals(choiceId, choice.getChoiceId())) {
                this.choice = choice;
                break;
            }
        }

        photoView = (PhotoView) root.findViewById(R.id.image);
        likeCheckBox = (CheckBox) root.findViewById(R.id.like_count);
        commentsButton = (Button) root.findViewById(R.id.comments);
        // Loaded once per view and played on the checkbox each time a like is added.
        likeAnimation = AnimationUtils.loadAnimation(getActivity(), com.zennerix.R.anim.btn_anim);
        return root;
    }

    @TargetApi(11)
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        photoView.setOnViewTapListener(tapListener);

        // Only the first photo of the choice is shown; with no photos the R.id.empty view is
        // revealed instead of loading anything.
        if (choice.getPhotos().isEmpty()) {
            view.findViewById(R.id.empty).setVisibility(View.VISIBLE);
        } else {
            ImageLoader.getInstance().displayImage(
                    ((Photo) choice.getPhotos().get(0)).getImageUrl(),
                    photoView,
                    displayOptions);
        }

        String resultCount = PostUtil.formatResultCount(getActivity(), post, choice);
        likeCheckBox.setText(resultCount);
        // The saved liked state is applied before the listener is attached, so restoring it is not
        // counted as a new like and enqueues no job.
        likeCheckBox.setChecked(choice.isIsLiked());
        likeCheckBox.setOnCheckedChangeListener(likeChangeListener);
        updateLikeState();

        commentsButton.setText(String.valueOf(choice.getCommentsCount()));
        commentsButton.setOnClickListener(commentsClickListener);
    }

    /**
     * Checks in order: an expired post (disabled and dimmed to 30% opacity), a sponsored choice
     * already liked, a single-like post where some choice is already liked, and a choice PostUtil
     * reports as liked; each of these disables the box, and only when none applies is it enabled.
     * Expiry is tested first, so an expired post is dimmed even when other cases also hold.
     */
    private void updateLikeState() {
        if (TimeUtil.isPast(post.getExpiryDate())) {
            likeCheckBox.setEnabled(false);
            // View.setAlpha needs API 11, so older devices get an AlphaAnimation fixed at 0.3 with
            // fillAfter set, which keeps the dimming after the animation ends.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                AlphaAnimation alpha = new AlphaAnimation(0.3F, 0.3F);
                alpha.setFillAfter(true);
                likeCheckBox.startAnimation(alpha);
            } else {
                likeCheckBox.setAlpha(0.3F);
            }
        } else if (post.getPostTarget() == AgmoEnum.PostTarget.SPONSORED.code && choice.isIsLiked()) {
            likeCheckBox.setEnabled(false);
        } else if (!post.isAllowMultipleLikes() && PostUtil.containsLikedChoice(post.getChoices())) {
            likeCheckBox.setEnabled(false);
        } else if (PostUtil.isChoiceLiked(choice)) {
            likeCheckBox.setEnabled(false);
        } else {
            likeCheckBox.setEnabled(true);
        }
    }

    /**
     * Assumes the host is an AppCompatActivity.
     */
    private ActionBar getActionBar(){
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // likeCheckBox is null until onCreateView runs, and a pager can send this hint before
        // that. Once the views exist, becoming visible re-checks the like rules against the post's
        // current state, such as a like given on another page of a single-like post.
        if(isVisibleToUser && likeCheckBox != null){
            updateLikeState();
        }
    }

    /**
     * Implemented by the host activity, so that pages get the Post from the host instead of from
     * their arguments.
     */
    public interface IGetPost{
        Post getPost();
    }
}
