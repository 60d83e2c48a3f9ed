/*
 * Shows one post, or one of its choices, with its comments, and lets the user vote, comment,
 * suggest choices and manage the post from the options and context menus. The post comes from the
 * PostHolder cache, or from the network when the cache misses, and populateHeader then builds the
 * list header and starts the first comment page. Choice rows are rendered by renderChoices, which
 * recycles rows through clearChoiceViews and obtainChoiceView and binds each with bindChoice.
 * Likes, comments and deletes update the local Post and Choice objects at once and then hand the
 * request to a job, service or PostController call. A local REFRESH broadcast, received only while
 * resumed, swaps in the cached post or reloads it.
 */
package com.zennerix.ui.wall;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.widget.LinearLayoutCompat;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norrolor.AgmoEnum.PostLayout;
import com.norrolor.AgmoEnum.PostStatus;
import com.norrolor.AgmoEnum.PostTarget;
import com.norrolor.AgmoUser;
import com.norrolor.ChoiceSorter;
import com.norrolor.ErrorUtil;
import com.norrolor.PhotoPickerHelper;
import com.norrolor.PrefUtil;
import com.norrolor.SocialUtil;
import com.norrolor.TimeUtil;
import com.norrolor.Utils;
import com.norrolor.widget.CardHeader;
import com.norrolor.widget.EndlessListView;
import com.norrolor.widget.PreviewPostView;
import com.norrolor.widget.ScaleImageView;
import com.google.gson.reflect.TypeToken;
import com.linkedin.android.spyglass.mentions.MentionSpan;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zennerix.MyApplication;
import com.zennerix.R;
import com.zennerix.controller.NetworkCallback;
import com.zennerix.controller.PostController;
import com.zennerix.event.RewardEvent;
import com.zennerix.job.LikePostOrChoiceJob;
import com.zennerix.model.Choice;
import com.zennerix.model.Comment;
import com.zennerix.model.MyRewards;
import com.zennerix.model.Post;
import com.zennerix.model.PurchaseFeature;
import com.zennerix.model.SimpleUser;
import com.zennerix.model.User;
import com.zennerix.services.AddChoiceService;
import com.zennerix.services.BookmarkService;
import com.zennerix.services.DeleteService;
import com.zennerix.ui.MainActivity;
import com.zennerix.ui.WatchVideoActivity;
import com.zennerix.ui.dialog.AddOptionsDialog;
import com.zennerix.ui.dialog.LikeListDialog;
import com.zennerix.ui.dialog.ReportSpamDialog;
import com.zennerix.ui.gallery.GalleryAlbumActivity;
import com.zennerix.ui.gallery.PhotoPagerActivity;
import com.zennerix.ui.gallery.PhotoViewActivity;
import com.zennerix.ui.post.ChoicesTagActivity;
import com.zennerix.ui.post.CommentAdapter;
import com.zennerix.ui.post.EditPostDialog;
import com.zennerix.ui.profile.ProfileActivity;
import com.zennerix.util.MentionHelper;
import com.zennerix.util.PostHolder;
import com.zennerix.util.PostUtil;

import de.greenrobot.event.EventBus;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Fragment that reads "show_kb", "post_id" and "choice_id" from its arguments; a matching
 * "choice_id" switches every part of the screen into single-choice mode.
 */
public class HappeningDetailFragment extends Fragment implements PhotoPickerHelper.onPhotoSelected{
    /**
     * Comment count label in the header; it shows the choice's count in choice mode and the post's
     * count otherwise.
     */
    TextView commentsCountView;

    /**
     * Adapter for the comment rows under the header; populateHeader replaces it whenever the
     * header is rebuilt, and loadComments uses its size as the paging offset.
     */
    CommentAdapter commentAdapter;

    /**
     * The choice picked by "choice_id", or null when the screen shows the whole post; it is set
     * only in populateHeader.
     */
    Choice choice;
    /**
     * Comment under the context menu, kept from onCreateContextMenu until onContextItemSelected
     * acts on it.
     */
    private Comment selectedComment;
    /**
     * The "suggest a choice" row at the end of choicesList; it is null when suggestions are off or
     * the post has expired.
     */
    private View suggestFooter;

    /**
     * Choice rows taken out of choicesList by clearChoiceViews and waiting for reuse;
     * obtainChoiceView takes them in order from the front.
     */
    private final List<View> recycledViews = new LinkedList<>();
    /**
     * Reused for the question text when the post has tagged users; it is cleared before each build
     * so text never piles up across header rebuilds.
     */
    private final SpannableStringBuilder questionBuilder = new SpannableStringBuilder();

    /**
     * Returns a fragment with no arguments, but onCreateView reads getArguments() without a null
     * check, so the caller must set a Bundle before the view is made.
     */
    public static Fragment newInstance() {
        return new HappeningDetailFragment();
    }

    /**
     * The post on screen; it stays null until the cache lookup or loadPost supplies it, and it is
     * replaced by newer cached copies on resume and on refresh.
     */
    Post post;
    /**
     * Tracks mention spans typed into commentInput so the send handler can turn them into tagged
     * users.
     */
    private MentionHelper mentionHelper;
    private EndlessListView listView;
    private ScaleImageView questionPic;
    private PreviewPostView previewUrl;
    private LinearLayoutCompat choicesList;
    private EditText commentInput;
    private ContentLoadingProgressBar progressBar;

    /**
     * Opens a profile for the SimpleUser stored in the view's tag; bindChoice sets that tag on
     * both the image and the text of a USER choice.
     */
    private final View.OnClickListener profileClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            SimpleUser user = (SimpleUser) v.getTag();
            ProfileActivity.start(getActivity(), user);
        }
    };

    /**
     * Opens the single-choice screen for the Choice stored in the tag of a row's comments button.
     */
    private final View.OnClickListener choiceDetailClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            Choice choice = (Choice) v.getTag();
            HappeningDetailActivity.startWithChoice(getActivity(), post.getPostId(), choice.getChoiceId(), false);
        }
    };

    /**
     * Same as choiceDetailClickListener, but reads the choice from the whole row's ViewHolder, so
     * tapping anywhere on a row opens that choice.
     */
    private final View.OnClickListener choiceHolderClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            ViewHolder holder = (ViewHolder) v.getTag();
            HappeningDetailActivity.startWithChoice(getActivity(), post.getPostId(), holder.choice.getChoiceId(), false);
        }
    };

    /**
     * Opens the profile of a comment's author unless the author is anonymous; taps on the header
     * are ignored.
     */
    private final AdapterView.OnItemClickListener commentItemClickListener = new AdapterView.OnItemClickListener() {
        @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            int headerViewsCount = listView.getHeaderViewsCount(); // comment positions start after the header views
            if (position >= headerViewsCount) {
                // Example: with one header view, list position 3 maps to comment index 2.
                int index = position - headerViewsCount;

                Comment comment = commentAdapter.getComment(index);
                SimpleUser user = comment.getUser();
                if (!user.isAnonymous()) {
                    ProfileActivity.start(getActivity(), user);
                }
            }
        }
    };

    /**
     * Enables the send button only while the input holds something other than whitespace.
     */
    private final TextWatcher commentTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override public void afterTextChanged(Editable s) {
            // Trimming means a comment made only of spaces or newlines still leaves the button
            // disabled.
            if (s.toString().trim().length() == 0) {
                sendButton.setEnabled(false);
            } else {
                sendButton.setEnabled(true);
            }
        }
    };

    private ViewGroup headerView;
    private View sendButton;
    private TextView likeCountView;

    private CardHeader cardHeader;
    private TextView questionView;
    private TextView resultTypeView;

    private ProgressDialog progressDialog;

    /**
     * Inflates the layout, then either uses the cached post or starts loadPost; populateHeader
     * runs later, in onViewCreated when the post was cached or in the loadPost callback otherwise.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.happenings_detail_list_view, container, false);

        listView = (EndlessListView) v.findViewById(R.id.listView);
        commentInput = (EditText) v.findViewById(R.id.newComment);
        sendButton = v.findViewById(R.id.send);
        progressBar = (ContentLoadingProgressBar) v.findViewById(R.id.progressbar);

        // The header is only inflated here; populateHeader finds its child views and attaches it
        // to the list.
        headerView = (ViewGroup) inflater.inflate(R.layout.list_item_happening_detail_header, listView, false);

        Bundle args = getArguments();
        // The keyboard is shown or hidden explicitly so that arriving from a "comment" action
        // opens straight into typing.
        boolean showKb = args.getBoolean("show_kb", false);
        if (showKb) {
            Utils.showKeyboard(getActivity(), commentInput);
        } else {
            Utils.hideKeyboard(getActivity(), commentInput);
        }

        mentionHelper = new MentionHelper(commentInput);
        // The endless list calls loadComments again each time the user scrolls to the end.
        listView.setOnLoadMoreListener(loadMoreListener);

        String postId = args.getString("post_id");
        // A cache hit makes the post available right away; on a miss the header is filled once
        // loadPost returns.
        post = PostHolder.findByPostId(postId);
        if (post == null) {
            loadPost(postId);
        }

        // The picker helper is bound to this fragment; onResume binds it again.
        photoPicker = PhotoPickerHelper.getInstance(this);
        return v;
    }

    /**
     * Hides the main content until a post exists; populateHeader makes it visible again.
     */
    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (post == null) {
            view.findViewById(R.id.LinearLayout1).setVisibility(View.GONE);
        } else {
            populateHeader();
        }
        // Long-pressing a comment row opens the menu built in onCreateContextMenu.
        registerForContextMenu(listView);
    }

    /**
     * True when "choice_id" matched a choice of the post; it decides which menu, header parts,
     * comment API and delete call are used.
     */
    private boolean isChoiceDetail;
    /**
     * Builds or rebuilds the list header from post and starts loading comments from the first
     * page. It runs on first display and again after each loadPost, so it first takes the old
     * header off the list.
     */
    private void populateHeader() {
        if (post != null) {
            Bundle args = getArguments();
            // A missing or empty id, or one that matches none of the post's choices, leaves choice
            // null and shows the whole post.
            String choiceId = args.getString("choice_id");

            Choice selectedChoice = null;
            if (!TextUtils.isEmpty(choiceId)) {
                for (Choice choice : post.getChoices()) {
                    if (choice.getChoiceId().equals(choiceId)) {
                        selectedChoice = choice;
                        break;
                    }
                }
            }

            choice = selectedChoice;
            isChoiceDetail = choice != null;

            // The list is rebuilt, so the old adapter is dropped and the reload starts from the
            // first comment. The callback reads the new adapter made at the end of this method.
            commentAdapter = null;
            // Because commentAdapter was just set to null, loadComments asks for offset 0.
            loadComments();
            // The options menu is turned on only once a post exists, because its callbacks read
            // post without checking for null.
            setHasOptionsMenu(true);
        }

        // Looks the container up through the activity, undoing the GONE set in onViewCreated when
        // the post had to be loaded.
        getActivity().findViewById(R.id.LinearLayout1).setVisibility(View.VISIBLE);

        // A header attached by an earlier call must come off first, or the list would show it
        // twice after the re-add below.
        if (headerView != null) {
            listView.removeHeaderView(headerView);
        }
        cardHeader = (CardHeader) headerView.findViewById(R.id.card_header);
        questionView = (TextView) headerView.findViewById(R.id.question);
        resultTypeView = (TextView) headerView.findViewById(R.id.result_type);
        questionPic = (ScaleImageView) headerView.findViewById(R.id.question_pic);
        previewUrl = (PreviewPostView) headerView.findViewById(R.id.preview_url);
        choicesList = (LinearLayoutCompat) headerView.findViewById(R.id.choices_list);

        commentsCountView = (TextView) headerView.findViewById(R.id.comments_count);
        likeCountView = (TextView) headerView.findViewById(R.id.like_count);
        imageLayout = headerView.findViewById(R.id.image_layout);
        playButton = headerView.findViewById(R.id.play);

        if (post != null) {

            String commentsCount;
            String likeCount;

            if (isChoiceDetail) {
                // Choice mode drops the post's author bar, question, result type and main image,
                // so only the choice row and counts remain.
                headerView.removeView(cardHeader);
                headerView.removeView(questionView);
                headerView.removeView(resultTypeView);
                headerView.removeView(imageLayout);

                // The plural resource picks its wording from the count, so 1 and 2 comments can
                // read differently.
                commentsCount = getResources().getQuantityString(R.plurals.comment_caps_count, choice.getCommentsCount(), choice.getCommentsCount());
                commentsCountView.setText(commentsCount);

                String percentage = PostUtil.formatResultCount(getActivity(), post, choice);
                likeCount = percentage + " people liked this";
                likeCountView.setText(likeCount);

                // Likers of a private-result choice can be listed only by the post owner, because
                // the label is disabled for everyone else.
                if (!(PostUtil.isOwnPost(getActivity(), post)) && post.getPaidFeatures() != null
                            && post.getPaidFeatures().isPrivateResult()) {
                    likeCountView.setEnabled(false);
                } else {
                    likeCountView.setEnabled(true);
                }

            } else {
                // Only the owner's header is marked campaign-over; other viewers always get false
                // here.
                if (PostUtil.isOwnPost(getActivity(), post)) {
                    if (post.getPostStatus() == PostStatus.CAMPAIGNOVER.code){
                        isCampaignOver = true;
                    }else{
                        isCampaignOver = false;
                    }
                }else{
                    isCampaignOver = false;
                }

                cardHeader.bindPost(post, isCampaignOver);

                // Turns mentions in the question text into clickable spans.
                Spannable questionWithMentions = Utils.buildMentionSpans(questionView.getContext(), post.getQuestion());

                if (post.getTagUsers().isEmpty()) {
                    questionView.setText(questionWithMentions);
                    // The link movement method is set only when clickable spans exist, so plain
                    // questions do not take touch events.
                    ClickableSpan[] clickableSpans = questionWithMentions.getSpans(0, questionWithMentions.length(), ClickableSpan.class);
                    if (clickableSpans.length > 0) {
                        questionView.setMovementMethod(LinkMovementMethod.getInstance());
                    } else {
                        questionView.setMovementMethod(null);
                    }

                } else {
                    // split the question and users
                    questionBuilder.clear();
                    // Layout is question, then " - ", then the tagged users' names appended by
                    // Utils.
                    questionBuilder.append(questionWithMentions).append(" - ");
                    Utils.appendUserNames(getContext(), post.getTagUsers(), questionBuilder);
                    questionView.setText(questionBuilder);
                    questionView.setMovementMethod(LinkMovementMethod.getInstance());
                }

                // Adds web URL links on top of the mention spans that are already in the text.
                Linkify.addLinks(questionView, Linkify.WEB_URLS);

                // Only the first photo is shown in the header; tapping it goes to
                // mainClickListener.
                if (!post.getPhotos().isEmpty()) {
                    imageLayout.setVisibility(View.VISIBLE);
                    questionPic.setOnClickListener(mainClickListener);
                    ImageLoader.getInstance().displayImage(post.getPhotos().get(0).getImageUrl(), questionPic);
                }

                if (post.getPostedUrlModel() != null) {
                    previewUrl.bind(post.getPostedUrlModel());
                }

                // The play icon over the image marks that a tap opens the video instead of the
                // photo viewer.
                if(!TextUtils.isEmpty(post.getVideoUrl())){
                    playButton.setVisibility(View.VISIBLE);
                }else{
                    playButton.setVisibility(View.GONE);
                }

                commentsCount = getResources().getQuantityString(R.plurals.comment_caps_count, post.getCommentsCount(), post.getCommentsCount());
                commentsCountView.setText(commentsCount);

                likeCount = post.getLikesCount() + " people liked this";
                likeCountView.setText(likeCount);

                // Example: a single-vote post with private result reads "Single Vote and Private
                // Result".
                String postTypeText = "";
                String privateResultText = "";
                if (post.isAllowMultipleLikes()) {
                    postTypeText = "Multiple Votes";
                }

                if (!post.isAllowMultipleLikes()) {
                    postTypeText = "Single Vote";
                }

                if (post.getPaidFeatures() != null && post.getPaidFeatures().isPrivateResult()) {
                    privateResultText = "Private Result";
                }

                // Since one of the two vote texts is always set, the first or second branch is
                // always taken.
                if (!TextUtils.isEmpty(postTypeText) && !TextUtils.isEmpty(privateResultText)) {
                    resultTypeView.setText(postTypeText + " and " + privateResultText);
                } else if (!TextUtils.isEmpty(postTypeText)) {
                    resultTypeView.setText(postTypeText);
                } else if (!TextUtils.isEmpty(privateResultText)) {
                    resultTypeView.setText(privateResultText);
                }
            }

            likeCountView.setOnClickListener(mainClickListener);
            // Choice rows are drawn in the order of post.getChoices().
            renderChoices(post.getChoices());
        }

        // Passing null data and false makes the header unselectable and gives it no item, which
        // onCreateContextMenu relies on to skip it.
        listView.addHeaderView(headerView, null, false);
        // A fresh, empty adapter; the comment load started above fills this instance when it
        // returns.
        commentAdapter = new CommentAdapter(getActivity(), new ArrayList<Comment>());
        listView.setAdapter(commentAdapter);

        listView.setOnItemClickListener(commentItemClickListener);

        // Disabled until the text watcher sees real text.
        sendButton.setEnabled(false);
        sendButton.setOnClickListener(mainClickListener);
        commentInput.addTextChangedListener(commentTextWatcher);
    }

    /**
     * Registers the refresh receiver for the resumed period, then either checks expiry once or
     * refreshes the choices from the cache.
     */
    @Override
    public void onResume() {
        super.onResume();

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver, new IntentFilter("com.zennerix.action.REFRESH"));
        // Binds the picker to this fragment instance again, so results go to the current fragment.
        photoPicker = PhotoPickerHelper.getInstance(this); // reset the picker reference

        if (post != null) {
            // The first resume comes straight after populateHeader, so the choices are already
            // fresh and only the expiry is checked.
            if (isFirstResume) {
                isFirstResume = false;
                checkPostExpired();
            } else {
                // A later resume takes any newer cached copy, because votes or edits made on other
                // screens update PostHolder.
                Post cached = PostHolder.findByPostId(post.getPostId());
                if (cached != null) {
                    post = cached;
                }

                // Votes may have changed, so choices are sorted again before they are drawn.
                ChoiceSorter.sortChoices(post);
                renderChoices(post.getChoices());
            }
        }
    }

    /**
     * Unregisters the receiver so refreshes are not handled while paused.
     */
    @Override public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
        super.onPause();
    }

    /**
     * Handles "com.zennerix.action.REFRESH" from the services started here; it closes the progress
     * dialog and then updates the post.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if (post != null) {
                // After a delete the cached copy cannot be used, so the post is loaded again from
                // the network.
                boolean refreshFromService = intent.getBooleanExtra("from_delete_service", false);
                if (refreshFromService) {
                    loadPost(post.getPostId());
                } else {
                    Post postHolder = PostHolder.findByPostId(post.getPostId());
                    if (postHolder != null) {
                        post = postHolder;

                        // Only the question and choices are redrawn here; the rest of the header
                        // keeps its old values.
                        Spannable questionWithMentions = Utils.buildMentionSpans(questionView.getContext(), post.getQuestion());
                        questionView.setText(questionWithMentions);
                        ClickableSpan[] clickableSpans = questionWithMentions.getSpans(0, questionWithMentions.length(), ClickableSpan.class);
                        if (clickableSpans.length > 0) {
                            questionView.setMovementMethod(LinkMovementMethod.getInstance());
                        } else {
                            questionView.setMovementMethod(null);
                        }

                        Collections.sort(post.getChoices(), ChoiceSorter.getInstance());
                        renderChoices(post.getChoices());
                    } else {
                        // With no cached copy the full load path is used, and that rebuilds the
                        // whole header.
                        loadPost(post.getPostId());
                    }
                }
            }
        }
    };

    /**
     * Caches the child views of one choice row and the choice it currently shows; it is stored as
     * the row view's tag.
     */
    private static class ViewHolder {
        public TextView percentageText;
        public ProgressBar percentageBar;
        public ImageView image;
        public TextView number;
        public TextView options;
        public TextView suggestedByView;
        public CheckBox likeCheckBox;
        public Button commentsButton;
        public Choice choice;

        public static ViewHolder create(View v) {
            ViewHolder holder = new ViewHolder();
            holder.percentageText = (TextView) v.findViewById(R.id.percentage);
            holder.percentageBar = (ProgressBar) v.findViewById(R.id.percentage_bar);
            holder.image = (ImageView) v.findViewById(R.id.image);
            holder.number = (TextView) v.findViewById(R.id.number);
            holder.options = (TextView) v.findViewById(R.id.options);
            holder.suggestedByView = (TextView) v.findViewById(R.id.suggested_by);
            holder.likeCheckBox = (CheckBox) v.findViewById(R.id.like_choice);
            holder.commentsButton = (Button) v.findViewById(R.id.comments);

            // From API 11 the image uses a software layer.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                holder.image.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            return holder;
        }
    }
    /**
     * Play overlay in the header's image area; its visibility follows whether the post has a video
     * URL.
     */
    private View playButton;
    private View imageLayout;

    /**
     * True only when the current user owns the post and its status equals PostStatus.CAMPAIGNOVER;
     * it is passed to the card header.
     */
    private boolean isCampaignOver;

    /**
     * Clears the choice rows and redraws them; in choice mode only the selected choice is drawn
     * and the list argument is not used.
     */
    private void renderChoices(List<Choice> list) {
        if (post != null) {
            clearChoiceViews();

            if (isChoiceDetail) {
                View view = obtainChoiceView();
                bindChoice(view, choice);
            } else {
                for (Choice c : list) {
                    View view = obtainChoiceView();
                    bindChoice(view, c);
                }

                // The suggest row appears only when the post allows suggestions and its expiry
                // date is not past.
                if (post.isAllowSuggest() && !TimeUtil.isPast(post.getExpiryDate())) {
                    LayoutInflater inflater = LayoutInflater.from(getActivity());
                    // cardHeader is passed only as a parent for layout params; the row is attached
                    // to choicesList on the next line.
                    suggestFooter = inflater.inflate(R.layout.list_item_choices_footer, cardHeader, false);
                    suggestFooter.setOnClickListener(mainClickListener);
                    choicesList.addView(suggestFooter);
                }
            }
        }
    }

    /**
     * Empties choicesList from the front, sending each row that has a ViewHolder tag into
     * recycledViews after its listeners and tags are cleared.
     */
    private void clearChoiceViews() {
        int childCount = choicesList.getChildCount();
        while (childCount > 0) {
            // Always looks at child 0, because each pass removes that child and the list shifts
            // down.
            View child = choicesList.getChildAt(0);
            // Children are matched to the footer by view id. On a match the footer reference is
            // dropped, and on the next pass the same child goes to the removal branch.
            if (suggestFooter != null && suggestFooter.getId() == child.getId()) {
                listView.removeFooterView(suggestFooter);
                suggestFooter = null;
            } else {
                choicesList.removeView(child);

                // A tagged row gets its image, tags and listeners cleared, so a recycled row
                // cannot act on the choice it showed before.
                ViewHolder holder = (ViewHolder) child.getTag();
                if (holder != null) {
                    // this view is a holder view
                    holder.image.setImageBitmap(null);

                    holder.image.setTag(null);
                    holder.image.setOnClickListener(null);

                    holder.options.setTag(null);
                    holder.options.setOnClickListener(null);

                    holder.likeCheckBox.setTag(null);
                    holder.likeCheckBox.setOnClickListener(null);
                    holder.likeCheckBox.clearAnimation();

                    holder.commentsButton.setTag(null);
                    holder.commentsButton.setOnClickListener(null);

                    recycledViews.add(child);
                } else {
                    // A removed child with no ViewHolder tag ends the loop, leaving any later
                    // children in place.
                    break;
                }
            }
            // The count is read again after every pass because the loop stops when the container
            // is empty.
            childCount = choicesList.getChildCount();
        }
    }

    // if there are recycled view, use it instead of inflating a new view
    private View obtainChoiceView() {
        // Reuses a recycled row when one exists, since those rows already hold their ViewHolder
        // tag; otherwise it inflates a new one and tags it.
        View view;
        if (recycledViews.isEmpty()) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            view = inflater.inflate(R.layout.list_item_happening_detail_choice, choicesList, false);
            ViewHolder holder = ViewHolder.create(view);
            view.setTag(holder);
        } else {
            view = recycledViews.remove(0);
        }
        return view;
    }

    /**
     * Fills one row for a choice: percentage, image or name by post layout, optional link, number,
     * suggester, like checkbox and comments button. It attaches the row if it is not attached yet.
     */
    private void bindChoice(View choiceView, Choice choice) {
        // bind the view with the selected choice
        ViewHolder holder = (ViewHolder) choiceView.getTag();

        // Clears the old number first; the real number is set further down.
        holder.number.setText("");

        // A negative value is shown as "? %". For example, 40 shows "40%" with the bar set to 40.
        int val = PostUtil.getLikePercentage(getActivity(), post, choice);
        // With hidden results, a private-result post shows percentages only to its owner.
        // Otherwise they appear only once the user has liked a choice of the post.
        if (post.isHideResult()) {
            PurchaseFeature feature = post.getPaidFeatures();
            if (feature != null && feature.isPrivateResult()) {
                if (PostUtil.isOwnPost(getActivity(), post)){
                    if (val >= 0) {
                        holder.percentageText.setText(val + "%");
                        holder.percentageBar.setProgress(val);
                    } else {
                        holder.percentageText.setText("? %");
                        holder.percentageBar.setProgress(0);
                    }
                }
            } else {
                if (PostUtil.hasLikedChoice(post) && val >= 0) {
                    holder.percentageText.setText(val + "%");
                    holder.percentageBar.setProgress(val);
                } else {
                    holder.percentageText.setText("? %");
                    holder.percentageBar.setProgress(0);
                }
            }
        } else {
            if (val < 0) {
                holder.percentageText.setText("? %");
                holder.percentageBar.setProgress(0);
            } else {
                holder.percentageText.setText(val + "%");
                holder.percentageBar.setProgress(val);
            }
        }

        // The post layout chooses between a text row, a photo row and a tagged-user row.
        final PostLayout layout = Utils.resolvePostLayout(post);


        switch (layout) {
            case TEXT:
                holder.image.setVisibility(View.GONE);
                holder.options.setText(choice.getText());
                break;
            case PHOTO:
                holder.options.setText(choice.getText());

                // With no photo, the choice shows the profile placeholder.
                if (choice.getPhotos().isEmpty()) {
                    holder.image.setImageDrawable(getResources().getDrawable(R.drawable.profilepic_ph));
                } else {
                    ImageLoader.getInstance().displayImage(choice.getPhotos().get(0).getThumbnailUrl(), holder.image);
                }

                // The choice's position in the post list is stored once, so the photo pager opens
                // on that choice.
                final int index = post.getChoices().indexOf(choice);
                holder.image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PhotoPagerActivity.start(getActivity(), post, index);
                    }
                });
                break;
            case USER:
                // A USER choice shows its first tagged user in green, and tapping opens that
                // user's profile.
                if (!choice.getTagUsers().isEmpty()) {
                    SimpleUser user = choice.getTagUsers().get(0);
                    holder.options.setText(user.getName());
                    holder.options.setTextColor(ContextCompat.getColor(getActivity(), R.color.pollbook_green));

                    if (TextUtils.isEmpty(user.getPhotoUrl())) {
                        holder.image.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.profilepic_ph));
                    } else {
                        ImageLoader.getInstance().displayImage(user.getPhotoUrl(), holder.image);
                    }
                    holder.image.setTag(user);
                    holder.options.setTag(user);
                    holder.image.setOnClickListener(profileClickListener);
                    holder.options.setOnClickListener(profileClickListener);
                    break;
                }
                // without a tagged user the choice is shown as text
                holder.image.setVisibility(View.GONE);
                // A USER choice with no tagged user is shown as plain text.
                holder.options.setText(choice.getText());
                break;
            default:
                break;
        }

        // When the choice has a URL, all of the option text becomes one link to it.
        if (!TextUtils.isEmpty(choice.getURL())){
            SpannableString contentUnderline = new SpannableString(holder.options.getText());
            contentUnderline.setSpan(new URLSpan(choice.getURL()), 0, contentUnderline.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.options.setText(contentUnderline);
            holder.options.setMovementMethod(LinkMovementMethod.getInstance());
        }else{
            holder.options.setMovementMethod(null);
        }

        // Numbers start at 1. Since indexOfChoice returns 0 when the id is not found, such a
        // choice shows "1".
        holder.number.setText(String.valueOf(indexOfChoice(choice) + 1));

        // Only suggested choices have a user, and only they show "Suggested by".
        if (choice.getUser() == null) {
            holder.suggestedByView.setText("");
            holder.suggestedByView.setVisibility(View.GONE);

        } else {
            holder.suggestedByView.setText("Suggested by " + choice.getUser().getName());
            holder.suggestedByView.setVisibility(View.VISIBLE);
        }
        // The checkbox text is the formatted vote result; the tag holds the choice for
        // likeClickListener.
        holder.likeCheckBox.setText(PostUtil.formatResultCount(getActivity(), post, choice));
        holder.likeCheckBox.setChecked(choice.isIsLiked());
        holder.likeCheckBox.setOnClickListener(likeClickListener);
        holder.likeCheckBox.setTag(choice);

        // In choice mode the comments button is hidden because the comments already show below.
        if (isChoiceDetail) {
            holder.commentsButton.setVisibility(View.GONE);
        } else {
            holder.commentsButton.setText(String.valueOf(choice.getCommentsCount()));
            holder.commentsButton.setOnClickListener(choiceDetailClickListener);
            holder.commentsButton.setTag(choice);
        }

        // Checks run in order: expired, then a sponsored choice already liked, then a single-vote
        // post with any liked choice, then a choice PostUtil marks as liked. Only a choice that
        // passes all four stays enabled.
        if (TimeUtil.isPast(post.getExpiryDate())) {
            holder.likeCheckBox.setEnabled(false);
        } else if ((post.getPostTarget() == PostTarget.SPONSORED.code) && (choice.isIsLiked())) {
            holder.likeCheckBox.setEnabled(false);
        } else if (!post.isAllowMultipleLikes() && PostUtil.containsLikedChoice(post.getChoices())) {
            // this is a single like select
            // disable the checkbox of the current button
            holder.likeCheckBox.setEnabled(false);
        } else if (PostUtil.isChoiceLiked(choice)){
            holder.likeCheckBox.setEnabled(false);
        } else {
            holder.likeCheckBox.setEnabled(true);
        }

        // The ViewHolder now points at this choice for choiceHolderClickListener.
        holder.choice = choice;

        if (!isChoiceDetail) {
            choiceView.setOnClickListener(choiceHolderClickListener);
        }

        // Recycled rows were removed from the container and have no parent, so each row is added
        // exactly once.
        if (choiceView.getParent() == null) {
            choicesList.addView(choiceView);
        }
    }

    /**
     * Pagination hook; it loads the page after the comments already in the adapter.
     */
    private final EndlessListView.OnLoadMoreListener loadMoreListener = new EndlessListView.OnLoadMoreListener() {
        @Override public void onLoadMore() {
            loadComments();
        }
    };

    /**
     * Requests the next comment page, using the adapter size as the offset, from the choice API or
     * the post API. The reply is appended to commentAdapter as it stands when the reply arrives.
     */
    private void loadComments() {
        String postId = post.getPostId();
        // A null adapter gives offset 0; populateHeader relies on this for the first page.
        int count = commentAdapter == null? 0 : commentAdapter.getCount();

        if (isChoiceDetail) {
            PostController.loadCommentsPage(getActivity(), new NetworkCallback() {
                @Override public void onCompleted(Exception ex, Object result) {

                    ArrayList<Comment> commentHolderWrapper = (ArrayList<Comment>) result;
                    // The loading state is finished before the error check, so a failed page does
                    // not leave the list stuck loading.
                    listView.finishLoading();
                    if (ex != null) {
                        ErrorUtil.showError(getActivity(), ex);
                    } else {
                        // A page of 15 or more keeps the load-more footer. Example: 15 returned
                        // keeps it and 7 returned removes it.
                        listView.footerAdded = commentHolderWrapper.size() >= 15;
                        commentAdapter.addAll(commentHolderWrapper);
                    }
                }
            }, postId, choice.getChoiceId(), count);
        } else {
            PostController.loadComments(getActivity(), new NetworkCallback() {
                @Override public void onCompleted(Exception ex, Object result) {

                    ArrayList<Comment> commentHolderWrapper = (ArrayList<Comment>) result;
                    listView.finishLoading();
                    if (ex != null) {
                        ErrorUtil.showError(getActivity(), ex);
                    } else {
                        listView.footerAdded = commentHolderWrapper.size() >= 15;
                        commentAdapter.addAll(commentHolderWrapper);
                    }
                }
            }, postId, count);
        }
    }

    /**
     * Loads the post from the network with the spinner shown. On success it caches the post,
     * rebuilds the header and refreshes the menu; on failure it only shows the error.
     */
    private void loadPost(String postId) {
        progressBar.show();
        PostController.loadPost(getActivity(), new NetworkCallback() {
            @Override public void onCompleted(Exception ex, Object result) {
                Post holder = (Post) result;
                progressBar.hide();

                if (ex != null) {
                    ErrorUtil.showError(getActivity(), ex);
                } else {
                    // The post is cached so that later resumes and refresh broadcasts find it
                    // through PostHolder.
                    PostHolder.upsert(holder);
                    post = holder;

                    populateHeader();
                    // The menu is built again now that post is set and setHasOptionsMenu has been
                    // called.
                    getActivity().supportInvalidateOptionsMenu();
                }
            }

        }, postId);
    }

    /**
     * Finds the choice's position in the post list by id rather than by object, so copies with the
     * same id match too.
     */
    private int indexOfChoice(Choice choice) {
        List<Choice> choices = post.getChoices();
        int size = choices.size();
        String choiceId = choice.getChoiceId();
        for (int i = 0; i < size; i++) {
            if (choiceId.equals(choices.get(i).getChoiceId())) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Marks the first onResume, whose work populateHeader has already done.
     */
    private boolean isFirstResume = true;
    /**
     * Redraws the choices when the like animation ends, so the animation runs on the old row
     * before it is rebuilt or reordered.
     */
    private final Animation.AnimationListener likeAnimationListener = new Animation.AnimationListener() {

        @Override public void onAnimationStart(Animation animation) {}
        @Override public void onAnimationRepeat(Animation animation) {}
        @Override public void onAnimationEnd(Animation animation) {
            // Posting through a Handler delays the redraw until after the animation callback
            // returns.
            new Handler().post(new Runnable() {
                @Override public void run() {
                    renderChoices(post.getChoices());
                }
            });
        }
    };


    /**
     * Handles taps on a choice's like checkbox. The checkbox has already toggled, so its checked
     * state is the new vote.
     */
    private final View.OnClickListener likeClickListener = new View.OnClickListener() {

        private Animation animation;
        @Override public void onClick(View v) {
            // On an expired post the choices are redrawn, which puts the checkbox back to the
            // stored state.
            if  (checkPostExpired()) {
                renderChoices(post.getChoices());
            } else if (PrefUtil.isAnon(v.getContext())) {
                if (post.getPostTarget() == PostTarget.SPONSORED.code) {
                    ((CheckBox) v).setChecked(false);
                    Toast.makeText(getActivity(), R.string.anonymous_warning, Toast.LENGTH_SHORT).show();
                } else {
                    _onClick(v, animation);
                }
            } else {
                _onClick(v, animation);
            }
        }

        // Updates the choice at once, sorts the choices, queues the server job and then redraws.
        private void _onClick(View v, Animation likeAnimation) {
            CheckBox checkBox = (CheckBox) v;
            boolean isChecked = checkBox.isChecked();

            // A sponsored vote locks the checkbox right away, so it cannot be unliked.
            if (post.getPostTarget() == PostTarget.SPONSORED.code && isChecked) {
                v.setEnabled(false);
            }


            Choice choice = (Choice) v.getTag();
            int likes = choice.getLikesCount();
            // Example: a choice at 4 likes goes to 5 when checked and to 3 when unchecked.
            if (isChecked) {
                ++likes;
                PostUtil.containsLikedChoice(post.getChoices());
            } else {
                --likes;
            }

            choice.setIsLiked(isChecked);
            choice.setLikesCount(likes);

            List<Choice> list = post.getChoices();
            // Sorts the post's choices so the redraw reflects the new counts.
            ChoiceSorter.sortChoices(post);


            // The vote is sent through a background job with the anonymous flag; the screen does
            // not wait for it.
            MyApplication.enqueueJob(new LikePostOrChoiceJob(isChecked, post.getPostId(), choice.getChoiceId(), PrefUtil.isAnon(v.getContext())));

            // A new like plays the animation, and its listener then redraws; an unlike redraws at
            // once.
            if (isChecked) {
                if (likeAnimation == null) {
                    likeAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.btn_anim);
                }

                likeAnimation.setAnimationListener(likeAnimationListener);
                v.startAnimation(likeAnimation);

            } else {
                renderChoices(list);
            }
        }
    };

    /**
     * Sends a suggested choice to AddChoiceService and shows a progress dialog, which
     * refreshReceiver closes when the service broadcasts.
     */
    private final AddOptionsDialog.onSubmitListener addOptionListener = new AddOptionsDialog.onSubmitListener() {
        @Override
        public void onSubmit(Choice choice) {
            AddChoiceService.enqueue(getActivity(), post.getPostId(), choice);

            progressDialog = ProgressDialog.show(getActivity(), "", "Submitting...", true);
        }
    };

    /**
     * Picker helper, set in onCreateView and set again on each resume.
     */
    private PhotoPickerHelper photoPicker;

    /**
     * One listener for the send button, like count, suggest row and question image, told apart by
     * comparing the view with the fields.
     */
    private final View.OnClickListener mainClickListener = new View.OnClickListener() {

        @Override public void onClick(View v) {
            if (v == sendButton) {
                String postId = post.getPostId();
                // Mentions are written into the text by MentionHelper, and each mention span also
                // becomes a tagged SimpleUser.
                String text = MentionHelper.serializeMentions(commentInput.getText()).trim();
                List<SimpleUser> users = new ArrayList<>();
                for (MentionSpan mentionSpan : mentionHelper.getMentionSpans()) {
                    users.add(SimpleUser.fromJson(mentionSpan.getMention().toString()));
                }

                // The input is cleared at once, which also disables send through the text watcher.
                commentInput.setText(null);

                User user = AgmoUser.getInstance(getActivity()).getUser();
                // A placeholder comment with id "-1" is shown until the server replies; the delete
                // menu refuses to act on that id.
                final Comment comment = new Comment().withCreateDate(DateTime.now().toString())
                                                     .withCommentId("-1")
                                                     .withUser(user.toSimpleUser())
                                                     .withText(text);
                // Stacking from the bottom with always-scroll keeps the new comment in view.
                listView.setStackFromBottom(true);
                listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                // The new comment goes to index 0 of the adapter's list.
                commentAdapter.comments.add(0, comment);
                commentAdapter.notifyDataSetChanged();

                // Choice comments go through editComment with the choice id, and post comments go
                // through addComment.
                if (isChoiceDetail) {
                    PostController.editComment(getActivity(), new NetworkCallback() {
                        @Override public void onCompleted(Exception ex, Object result) {

                            Comment serverComment = (Comment) result;
                            if (ex != null) {
                                ErrorUtil.showError(getActivity(), ex);
                            } else {
                                // The placeholder is swapped for the saved comment, and only then
                                // is the count raised by one.
                                commentAdapter.replaceComment("-1", serverComment);

                                choice.setCommentsCount(choice.getCommentsCount() + 1);

                                String commentsCount = getResources().getQuantityString(R.plurals.comment_caps_count, choice.getCommentsCount(), choice.getCommentsCount());
                                commentsCountView.setText(commentsCount);

                                // Choice comments return a reward, which is shown as toasts and
                                // posted as a sticky event for other screens.
                                MyRewards reward = serverComment.getUserReward();
                                Utils.showRewardToasts(getActivity(), reward);

                                EventBus.getDefault().postSticky(new RewardEvent.OnGetMyReward(reward));
                            }
                        }
                    }, postId, choice.getChoiceId(), text, users);
                } else {
                    PostController.addComment(getActivity(), new NetworkCallback() {
                        @Override public void onCompleted(Exception ex, Object result) {

                            Comment serverComment = (Comment) result;
                            if (ex != null) {
                                ErrorUtil.showError(getActivity(), ex);
                            } else {
                                commentAdapter.replaceComment("-1", serverComment);

                                post.setCommentsCount(post.getCommentsCount() + 1);

                                String commentsCount = getResources().getQuantityString(R.plurals.comment_caps_count, post.getCommentsCount(), post.getCommentsCount());
                                commentsCountView.setText(commentsCount);
                            }
                        }
                    }, postId, text, users);
                }
            } else if (v == likeCountView) {
                // Lists likers of this choice in choice mode, or of the whole post otherwise.
                LikeListDialog dialog;
                if (isChoiceDetail) {
                    dialog = new LikeListDialog(getActivity(), post.getPostId(), choice.getChoiceId());
                } else {
                    dialog = new LikeListDialog(getActivity(), post.getPostId(), null);
                }
                dialog.show();
            } else if (v == suggestFooter) {
                // The suggest row follows the post layout: photo posts open a single-photo picker,
                // text posts open a text dialog and user posts open the tag picker.
                PostLayout layout = Utils.resolvePostLayout(post);
                switch (layout) {
                    case PHOTO:
                        Bundle args = new Bundle(1);
                        args.putBoolean("single", true);
                        photoPicker.startPicker(HappeningDetailFragment.this, GalleryAlbumActivity.class, args);
                        break;
                    case TEXT:
                        AddOptionsDialog dialog = new AddOptionsDialog(getActivity(), addOptionListener);
                        dialog.showTextInput();
                        dialog.show();
                        break;

                    case USER:
                        // Users already tagged in the choices are passed to the tag picker.
                        List<SimpleUser> list = Utils.collectTagUsers(post.getChoices());
                        Intent intent = ChoicesTagActivity.createTaggedListIntent(getActivity(), list);
                        // Request code 7858 is matched in onActivityResult.
                        startActivityForResult(intent, 7858);
                        break;
                }
            } else if (v == questionPic) {

                // The image opens the photo viewer, or the video player when the post has a video
                // URL.
                if (TextUtils.isEmpty(post.getVideoUrl())) {
                    PhotoViewActivity.start(v.getContext(), post);
                } else {
                    WatchVideoActivity.launch((Activity) v.getContext(), v, post.getVideoUrl());
                }

            }
        }
    };

    /**
     * Every result goes to the picker helper first; results for 7858 are handled here.
     */
    @Override public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);

        PhotoPickerHelper.getInstance(this).onActivityResult(request, result, data);

        if (request == 7858 && result == Activity.RESULT_OK) {
            String tagUserJson = data.getStringExtra("extras");

            // The tag picker returns a JSON list of users in the "extras" extra.
            List<SimpleUser> users = Utils.getGson().fromJson(tagUserJson, new TypeToken<ArrayList<SimpleUser>>(){}.getType());
            // Each user becomes its own choice, each sent separately. Example: 3 users give 3
            // AddChoiceService calls.
            for (int i = 0; i < users.size(); i++) {
                List<SimpleUser> newList = new ArrayList<>(1);
                newList.add(users.get(i));

                Choice choice = new Choice();
                choice.setTagUsers(newList);
                AddChoiceService.enqueue(getActivity(), post.getPostId(), choice);
            }

        }
    }
    /**
     * Opens the add-option dialog with the picked image URI so the user can add details before
     * submitting.
     */
    @Override
    public final void onPhotoPicked(Intent data) {
        String imageUri = data.getData().toString();
        AddOptionsDialog dialog = new AddOptionsDialog(getActivity(), addOptionListener);
        dialog.showImageOption(imageUri);
        dialog.show();
    }

    @Override
    public final void onPhotoCancelled() {
    }

    /**
     * Offers "Delete Comment" to the post author or the comment's author. The header row has no
     * data, so long-pressing it adds nothing.
     */
    @Override public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // getItemAtPosition counts header rows, so the raw position from the menu info is used as
        // is.
        Comment comment = (Comment) listView.getItemAtPosition(info.position);
        if (comment != null) {
            this.selectedComment = comment;

            AgmoUser singleton = AgmoUser.getInstance(getActivity());
            String currentUser = singleton.getUser().getUserId();
            // A post without a user gives a null author, which equals no user id, so only the
            // comment's author can then delete.
            String postAuthor = post.getUser() != null ? post.getUser().getUserId() : null;

            String commentAuthor = comment.getUser().getUserId();
            if (currentUser.equals(postAuthor) || currentUser.equals(commentAuthor)) {
                menu.add(0, 100, 0, "Delete Comment");
            } else {
                super.onCreateContextMenu(menu, view, menuInfo);
            }
        }
    }

    /**
     * Handles "Delete Comment" (id 100) and passes other items to the superclass.
     */
    @Override public boolean onContextItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case 100:
                // A placeholder comment has no server id yet, so deleting it is refused.
                if ("-1".equals(selectedComment.getCommentId())) {
                    Crouton.makeText(getActivity(), "Unable to delete comment. Try again later", Style.INFO).show();
                    return true;
                }

                // The delete call matches how the comment was posted: choice comments need the
                // choice id.
                if (isChoiceDetail) {
                    DeleteService.deleteChoiceComment(getActivity(), post.getPostId(), choice.getChoiceId(), selectedComment.getCommentId());
                } else {
                    DeleteService.deleteComment(getActivity(), post.getPostId(), selectedComment.getCommentId());
                }
                // The comment is removed from the list and the count as soon as the delete service
                // is started, without waiting for it; the service's refresh then reloads the post.
                commentAdapter.remove(selectedComment);
                selectedComment = null;

                // Example: 5 comments become 4, and the label is rebuilt from the plural resource.
                int commentsLeft;
                if (isChoiceDetail) {
                    commentsLeft = choice.getCommentsCount() - 1;
                    choice.setCommentsCount(commentsLeft);
                } else {
                    commentsLeft = post.getCommentsCount() - 1;
                    post.setCommentsCount(commentsLeft);
                }
                commentsCountView.setText(getResources().getQuantityString(R.plurals.comment_caps_count, commentsLeft, commentsLeft));
                break;
            default:
                ret = super.onContextItemSelected(item);
        }
        return ret;
    }

    /**
     * Menu items kept for onPrepareOptionsMenu; the like and bookmark items are set only in post
     * mode.
     */
    private MenuItem likeMenuItem;
    private MenuItem bookmarkMenuItem;
    private MenuItem deleteMenuItem;

    /**
     * Builds the post menu or the choice menu, then sets delete and edit visibility by ownership
     * and adds an expiry line.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        if (!isChoiceDetail) {
            inflater.inflate(R.menu.happening_detail_menu, menu);
            likeMenuItem = menu.findItem(R.id.like_post);
            bookmarkMenuItem = menu.findItem(R.id.bookmark_post);
        } else {

            inflater.inflate(R.menu.choice_detail_menu, menu);
        }

        // Both menu resources are expected to contain R.id.delete, since it is used below without
        // a null check.
        deleteMenuItem = menu.findItem(R.id.delete);

        // show the edit button only when user owns the post

        AgmoUser u = AgmoUser.getInstance(getActivity());
        User me = u.getUser();
        String currentUser = me.getUserId();
        String postAuthor = post.getUser() == null? null: post.getUser().getUserId();
        // The post owner sees delete and, when the menu has one, edit.
        if (post.getUser()!= null && currentUser.equals(postAuthor)) {
            deleteMenuItem.setVisible(true);
            MenuItem editMenuItem = menu.findItem(R.id.edit_post);
            if (editMenuItem != null) {
                editMenuItem.setVisible(true);
            }
        } else if (isChoiceDetail) {
            // In choice mode, the author of a suggested choice may delete it but never edit it;
            // everyone else sees neither.
            if (choice != null && choice.getUser() != null) {
                String choiceAuthor = choice.getUser().getUserId();
                if (currentUser.equals(choiceAuthor)) {
                    deleteMenuItem.setVisible(true);
                    MenuItem editMenuItem = menu.findItem(R.id.edit_post);
                    if (editMenuItem != null) {
                        editMenuItem.setVisible(false);
                    }
                } else {
                    deleteMenuItem.setVisible(false);
                    MenuItem editMenuItem = menu.findItem(R.id.edit_post);
                    if (editMenuItem != null) {
                        editMenuItem.setVisible(false);
                    }
                }
            } else {
                deleteMenuItem.setVisible(false);
                MenuItem editMenuItem = menu.findItem(R.id.edit_post);
                if (editMenuItem != null) {
                    editMenuItem.setVisible(false);
                }
            }
        } else {
            deleteMenuItem.setVisible(false);
            MenuItem editMenuItem = menu.findItem(R.id.edit_post);
            if (editMenuItem != null) {
                editMenuItem.setVisible(false);
            }
        }

        // The expiry line is a plain item with id 0 and order 1, which no handler here reacts to.
        if (!TextUtils.isEmpty(post.getExpiryDate())) {
            String expiry = "Expiry: " + TimeUtil.formatDateTime(post.getExpiryDate());
            menu.add(0, 0, 1, expiry);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Sets the like and bookmark icons and titles from the post. In choice mode nothing is done,
     * because those items were never set.
     */
    @Override public void onPrepareOptionsMenu(Menu menu) {
        if (!isChoiceDetail) {
            if (post.isIsLiked()) {
                likeMenuItem.setIcon(R.drawable.ab_like2_icon);
                likeMenuItem.setTitle("Unlike Post");
            } else {
                likeMenuItem.setIcon(R.drawable.ab_like_icon);
                likeMenuItem.setTitle("Like Post");
            }

            if (post.isIsBookmarked()) {
                bookmarkMenuItem.setIcon(R.drawable.ab_favour2_icon);
                bookmarkMenuItem.setTitle("Unbookmark Post");
            } else {
                bookmarkMenuItem.setIcon(R.drawable.ab_favour_icon);
                bookmarkMenuItem.setTitle("Bookmark Post");
            }

            super.onPrepareOptionsMenu(menu);
        }
    }

    /**
     * Runs menu actions. Like and bookmark change the post locally and refresh the menu before
     * sending the request.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            // Up from a choice opens the full post, and up from a post opens the main screen; the
            // current screen then finishes.
            case android.R.id.home:
                if (isChoiceDetail) {
                    HappeningDetailActivity.startWithChoice(getActivity(), post.getPostId(), null, false);
                } else {
                    MainActivity.startMainActivity(getActivity());
                }
                getActivity().finish();
                break;
            // In choice mode the choice is deleted through its first photo id, or a null id when
            // it has no photo; the screen finishes without waiting.
            case R.id.delete:
                if (isChoiceDetail) {
                    String photoId = choice.getPhotos().isEmpty() ?  null : choice.getPhotos().get(0).getPhotoId();
                    DeleteService.deleteChoicePhoto(getActivity(), post.getPostId(), choice.getChoiceId(), photoId);
                } else {
                    DeleteService.deletePost(getActivity(), post.getPostId());
                }
                getActivity().finish();
                break;

            case R.id.like_post:
                // Example: liking a post with 9 likes shows "10 people liked this", and unliking
                // it shows 8.
                boolean postLiked = !post.isIsLiked();

                post.setIsLiked(postLiked);
                if (post.isIsLiked()) {
                    post.setLikesCount(post.getLikesCount() + 1);
                } else {
                    post.setLikesCount(post.getLikesCount() - 1);
                }

                String likeCount = post.getLikesCount() + " people liked this";
                likeCountView.setText(likeCount);

                getActivity().supportInvalidateOptionsMenu();

                // This job has no choice id, so it likes or unlikes the post itself.
                MyApplication.enqueueJob(new LikePostOrChoiceJob(post.isIsLiked(), post.getPostId(), PrefUtil.isAnon(getActivity())));
                break;
            // The bookmark flag is flipped first, so the service gets the new state.
            case R.id.bookmark_post:
                post.setIsBookmarked(!post.isIsBookmarked());
                getActivity().supportInvalidateOptionsMenu();

                BookmarkService.requestBookmark(getActivity() , post.isIsBookmarked(), post.getPostId());
                break;
            case R.id.edit_post:
                EditPostDialog.buildDialog(getActivity(), post).show();
                break;
            case R.id.share:
                SocialUtil.shareLink(getActivity(), post.getWebsiteLink());
                break;
            case R.id.report_spam:
                ReportSpamDialog spamDialog = new ReportSpamDialog(getActivity(), post.getPostId());
                spamDialog.show();

            break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    /**
     * Returns whether the expiry date is past, and shows a "Post expired" notice when it is.
     */
    private boolean checkPostExpired() {
        boolean result = TimeUtil.isPast(post.getExpiryDate());
        if (result) {
            Crouton.makeText(getActivity(), "Post expired", Style.INFO).show();
        }
        return result;
    }
}
