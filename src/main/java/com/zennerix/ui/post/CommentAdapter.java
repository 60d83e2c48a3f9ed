/*
 * Shows a post's comments, each with the author's picture and name, the comment text with mentions
 * and web links made clickable, and how long ago it was posted. The same list is handed to
 * ArrayAdapter, so the row count follows it, but rows read it back to front: position 0 is the
 * last element after sorting. addAll merges without duplicates and re-sorts, and replaceComment
 * swaps one entry by id; both refresh the list.
 */
package com.zennerix.ui.post;

import android.content.Context;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrolor.TimeUtil;
import com.norrolor.Utils;
import com.zennerix.R;
import com.zennerix.model.Comment;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Adapter for the Comment List
 */
public class CommentAdapter extends ArrayAdapter {

	/**
	 * Public and shared with ArrayAdapter; changes made to it directly only show after a
	 * notifyDataSetChanged call.
	 */
	public final List<Comment> comments;
	private final LayoutInflater inflater;

	public CommentAdapter(Context context, List<Comment> comments) {
		super(context, 0, comments);
		this.inflater = LayoutInflater.from(context);
		this.comments = comments;
	}
	
	/**
	 * Replaces only the first comment whose id equals the given one. With no match, nothing
	 * changes and no refresh happens.
	 */
	public final void replaceComment(String id, Comment newComment) {
		int size = comments.size();
		for(int i=0; i < size; i++) {
			final Comment oldComment = comments.get(i);
			if(id.equals(oldComment.getCommentId())) {
				comments.set(i, newComment);
				notifyDataSetChanged();
				return;
			}
		}
	}

    @Override
    public void addAll(Collection collection) {
        // Duplicates are dropped through a HashSet, which relies on Comment's equality. The merged
        // set is then written back and sorted by Comment's natural order, since the set loses
        // ordering.
        Set<Comment> nodupes = new HashSet<>(comments);
        nodupes.addAll(collection);
        comments.clear();
        comments.addAll(nodupes);
        Collections.sort(comments);
        notifyDataSetChanged();
    }

    @Override
	public Object getItem(int position) {
		return getComment(position);
	}
	public final Comment getComment(int position) {
		final int size = comments.size();
		// Reverses the index: with 5 comments, position 0 reads index 4 and position 4 reads index
		// 0.
		if(size > 0)
			position = size-position-1;
		return comments.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_happening_detail_comment, parent, false);
			holder = new ViewHolder();
			holder.profileImage = (ImageView)convertView.findViewById(R.id.profileImage);
			holder.profileName = (TextView)convertView.findViewById(R.id.profileName);
			holder.commentText = (TextView)convertView.findViewById(R.id.comments);
			holder.timeElapsed = (TextView)convertView.findViewById(R.id.time_elapsed);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		final Comment comment = getComment(position);
		Utils.loadProfilePicture(holder.profileImage, comment.getUser().getPhotoUrl(), comment.getUser().isAnonymous());
		holder.profileName.setText(comment.getUser().getName());
        Spannable str = Utils.buildMentionSpans(holder.commentText.getContext(), comment.getText());
        holder.commentText.setText(str);
        // The movement method is set only when mention spans exist and is cleared otherwise,
        // because recycled rows keep the previous comment's setting.
        final ClickableSpan[] spans = str.getSpans(0, str.length(), ClickableSpan.class);
        if(spans.length>0) {
            holder.commentText.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            holder.commentText.setMovementMethod(null);
        }
        // Web addresses, emails, phone numbers and map addresses are linked after the mention
        // spans are in place.
        Linkify.addLinks(holder.commentText, Linkify.ALL);
		holder.timeElapsed.setText(TimeUtil.getRelativeTime(comment.getCreateDate()));
		return convertView;
	}

	private class ViewHolder {
		public ImageView profileImage;
		public TextView profileName;
		public TextView commentText;
		public TextView timeElapsed;
	}
}
