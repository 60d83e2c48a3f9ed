/*
 * Backs a list of a post's choices, each row showing a thumbnail, its 1-based number, optional
 * text (a tappable link when the choice has a URL) and a like checkbox with its count. setPost
 * sorts the choices through ChoiceSorter, keeps the resulting list and decides once whether any
 * choice has non-blank text. getView binds rows from that state and decides whether each like box
 * is enabled. Like taps update the tapped Choice in place, queue a LikePostOrChoiceJob and
 * re-sort; rows refresh at once on an unlike, or when the like animation ends. Photo taps open
 * PhotoPagerActivity at the tapped row's position.
 */
package com.zennerix.ui.post;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norrolor.AgmoEnum;
import com.norrolor.ChoiceSorter;
import com.norrolor.PrefUtil;
import com.norrolor.TimeUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zennerix.MyApplication;
import com.zennerix.R;
import com.zennerix.job.LikePostOrChoiceJob;
import com.zennerix.model.Choice;
import com.zennerix.model.Photo;
import com.zennerix.model.Post;
import com.zennerix.ui.gallery.PhotoPagerActivity;
import com.zennerix.util.PostUtil;

import java.util.Collections;
import java.util.List;

public class CardGalleryAdapter extends BaseAdapter {
    /**
     * View tag key under which getView stores each row's position on the photo view, so
     * photoClickListener can read it back.
     */
    private final int imageTagKey;
    private final Context context;
    /**
     * Empty until setPost, so getCount is 0 before a post is set; afterwards it is the list
     * returned by post.getChoices() at that time.
     */
    private List<Choice> choices;
    private Post post;
    private final Animation likeAnimation;
    /**
     * Refreshes all rows only after the like animation has finished, so a like's re-sorted order
     * appears once the animation has played.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            notifyDataSetChanged();
        }
    };
    /**
     * By the time onClick runs the CheckBox has already toggled, so isChecked gives the new state,
     * and the row's Choice comes from the view tag that getView sets.
     */
    View.OnClickListener likeClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            // Anonymous users on a sponsored post get the box reset and a warning; other anonymous
            // likes follow the same steps as signed-in users.
            if (PrefUtil.isAnon(view.getContext())) {
                // Anonymous users cannot like choices on sponsored posts
                if (post.getPostTarget() == AgmoEnum.PostTarget.SPONSORED.code) {
                    ((CheckBox) view).setChecked(false);
                    Toast.makeText(view.getContext(), R.string.anonymous_warning, Toast.LENGTH_SHORT).show();
                } else {
                    boolean checked = ((CheckBox) view).isChecked();

                    if (post.getPostTarget() == AgmoEnum.PostTarget.SPONSORED.code && checked) {
                        view.setEnabled(false);
                    }

                    Choice choice = (Choice) view.getTag();
                    int likeCount = choice.getLikesCount();
                    // The count moves one step in the new direction; 4 likes becomes 5 on check
                    // and 3 on uncheck. The Choice is updated in place so a later rebind shows the
                    // same state.
                    if (checked) {
                        likeCount++;
                        view.startAnimation(likeAnimation);
                        PostUtil.containsLikedChoice(post.getChoices());
                    } else {
                        likeCount--;
                    }
                    choice.setIsLiked(checked);
                    choice.setLikesCount(likeCount);
                    ((TextView) view).setText(String.valueOf(likeCount));
                    // The job receives the new checked state, the post and choice ids and the
                    // anonymous flag, and is handed to the application's job queue.
                    MyApplication.enqueueJob(new LikePostOrChoiceJob(checked, post.getPostId(), choice.getChoiceId(), PrefUtil.isAnon(view.getContext())));

                    // Choices are re-sorted after every change. On uncheck the rows refresh now;
                    // on check the refresh waits for onAnimationEnd.
                    ChoiceSorter.sortChoices(post);
                    if (!checked) {
                        notifyDataSetChanged();
                    }

                }
            } else {
                boolean checked = ((CheckBox) view).isChecked();

                // On a sponsored post a like disables the box straight away so it cannot be
                // undone, and getView keeps it disabled on rebind.
                if (post.getPostTarget() == AgmoEnum.PostTarget.SPONSORED.code && checked) {
                    view.setEnabled(false);
                }

                Choice choice = (Choice) view.getTag();
                int likeCount = choice.getLikesCount();
                if (checked) {
                    likeCount++;
                    view.startAnimation(likeAnimation);
                    PostUtil.containsLikedChoice(post.getChoices());
                } else {
                    likeCount--;
                }
                choice.setIsLiked(checked);
                choice.setLikesCount(likeCount);
                ((TextView) view).setText(String.valueOf(likeCount));
                MyApplication.enqueueJob(new LikePostOrChoiceJob(checked, post.getPostId(), choice.getChoiceId(), PrefUtil.isAnon(view.getContext())));

                ChoiceSorter.sortChoices(post);
                if (!checked) {
                    notifyDataSetChanged();
                }
            }
        }
    };
    /**
     * Reads the row position that getView stored under R.id.image and opens the photo pager for
     * the whole post at that position.
     */
    View.OnClickListener photoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Integer index = (Integer) v.getTag(R.id.image);
            PhotoPagerActivity.start(context, post, index);
        }
    };
    /**
     * True when no choice has non-blank text; every row then hides its text view.
     */
    private boolean hideOptions = true;

    public CardGalleryAdapter(Context context) {
        imageTagKey = R.id.image;

        this.context = context;
        choices = Collections.emptyList();
        likeAnimation = AnimationUtils.loadAnimation(context, R.anim.btn_anim);
        likeAnimation.setAnimationListener(animationListener);
    }

    /**
     * Must be called before rows are bound, because getView and the listeners read post. Sorting
     * comes first so row numbers follow the sorted order. The scan stops at the first choice whose
     * trimmed text is non-empty: texts null, "  ", "Red" leave the text shown, while all null or
     * blank texts hide it.
     */
    public final void setPost(Post post) {
        this.post = post;
        ChoiceSorter.sortChoices(post);
        this.choices = post.getChoices();
        hideOptions = true;
        for (int i = 0, size = choices.size(); i < size; i++) {
            String text = choices.get(i).getText();
            if (text != null && text.trim().length() > 0) {
                hideOptions = false;
                break;
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return choices.size();
    }

    @Override
    public Object getItem(int position) {
        return getChoice(position);
    }

    private Choice getChoice(int position) {
        return choices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so a re-sort changes which choice an id refers to.
        return position;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(this.context).inflate(R.layout.list_item_gallery_h, viewGroup, false);
            holder.likeBox = ((CheckBox) view.findViewById(R.id.like_choice));
            holder.numberText = ((TextView) view.findViewById(R.id.number));
            holder.photoView = ((ImageView) view.findViewById(R.id.imageView1));
            holder.optionsText = (TextView) view.findViewById(R.id.options);
            holder.likeBox.setOnClickListener(this.likeClickListener);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
            holder.likeBox.setOnCheckedChangeListener(null);
        }
        Choice choice = getChoice(i);
        // A choice without photos shows the placeholder and clears the URL tag, so the next photo
        // bound to this view is loaded again.
        if (choice.getPhotos().isEmpty()) {
            holder.photoView.setImageDrawable(this.context.getResources().getDrawable(R.drawable.profilepic_ph));
            holder.photoView.setTag(null);
        } else {
            String imageUrl = ((Photo) choice.getPhotos().get(0)).getThumbnailUrl();
            // The plain tag holds the last thumbnail URL; it is separate from the keyed position
            // tag set further down.
            String viewTag = (String) holder.photoView.getTag();
            // Only reload when the view is not already showing this image
            if ((viewTag == null) || (!viewTag.equals(imageUrl))) {
                ImageLoader.getInstance().displayImage(imageUrl, holder.photoView);
                holder.photoView.setTag(imageUrl);
            }
        }
        // With a URL, the whole text becomes one link span and LinkMovementMethod makes it
        // tappable. Otherwise the movement method is cleared so a recycled row does not keep link
        // handling.
        if (!TextUtils.isEmpty(choice.getURL())) {
            holder.optionsText.setText(choice.getText());
            Spannable text = new SpannableString(holder.optionsText.getText());
            text.setSpan(new URLSpan(choice.getURL()), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.optionsText.setText(text);
            holder.optionsText.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            holder.optionsText.setText(choice.getText());
            holder.optionsText.setMovementMethod(null);
        }
        // Row numbers are 1-based, so position 0 shows 1.
        holder.numberText.setText(String.valueOf(i + 1));
        int visibility = hideOptions ? View.GONE : View.VISIBLE;
        holder.optionsText.setVisibility(visibility);
        // Checked state and label come from the Choice, so they match whatever the click listener
        // last stored.
        holder.likeBox.setChecked(choice.isIsLiked());
        holder.likeBox.setText(PostUtil.formatResultCount(context, post, choice));
        holder.likeBox.setTag(choice);
        holder.photoView.setOnClickListener(photoClickListener);
        holder.photoView.setTag(imageTagKey, i);
        // Checks run in a fixed order. The box is disabled for an expired post, for a liked choice
        // on a sponsored post, for a post without multiple likes that already has a liked choice,
        // or for a choice PostUtil reports as liked. Only when none of these applies is it
        // enabled.
        if (TimeUtil.isPast(post.getExpiryDate())) {
            holder.likeBox.setEnabled(false);
        } else if (post.getPostTarget() == AgmoEnum.PostTarget.SPONSORED.code && choice.isIsLiked()) {
            holder.likeBox.setEnabled(false);
        } else if (!post.isAllowMultipleLikes() && PostUtil.containsLikedChoice(post.getChoices())) {
            holder.likeBox.setEnabled(false);
        } else if (PostUtil.isChoiceLiked(choice)) {
            holder.likeBox.setEnabled(false);
        } else {
            holder.likeBox.setEnabled(true);
        }
        return view;
    }

    /**
     * Views of one row, looked up once at inflation and kept in the row's tag.
     */
    static class ViewHolder {
        CheckBox likeBox;
        TextView optionsText;
        TextView numberText;
        ImageView photoView;
    }
}
