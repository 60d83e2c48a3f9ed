/*
 * Backs a list of users that can be searched by name prefix, jumped through by first letter,
 * numbered in the order they were picked, and greyed out when disabled. Rows always come from
 * visibleUsers. After the first filter run, allUsers holds the full set and visibleUsers holds
 * only the current matches. addAll and publishResults both rebuild the letter sections before
 * notifying, so section lookups match the rows shown. Callers assign selectedUsers and
 * disabledUsers directly and must call notifyDataSetChanged themselves.
 */
package com.zennerix.ui.post;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zennerix.R;
import com.zennerix.model.SimpleUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Adapter for choices tagging
 */
public class ChoicesTagAdapter extends ArrayAdapter implements SectionIndexer {


    private final DisplayImageOptions imageOptions;
    /**
     * Order matters: a user's index here plus one is the number shown on its row, so removing and
     * re-adding a user moves it to the end.
     */
    List<SimpleUser> selectedUsers = new ArrayList<>();
    /**
     * Starts as an empty immutable set, so areAllItemsEnabled is true and every row is enabled
     * until a caller assigns a set.
     */
    Set<SimpleUser> disabledUsers = Collections.emptySet();
    public ChoicesTagAdapter(Context context) {
        super(context, 0);
        // The options are built once and shared by every row: disk caching, a placeholder while
        // loading, RGB_565 bitmaps and in-sample scaling to save memory. Resetting before loading
        // keeps a recycled row from showing the previous user's photo.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder().cacheOnDisk(true);
        builder.showImageOnLoading(R.drawable.profilepic_ph);
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        builder.imageScaleType(ImageScaleType.IN_SAMPLE_INT);
        builder.resetViewBeforeLoading(true);
        imageOptions = builder.build();
    }
    @Override
    public void addAll(Collection collection) {
        // Before any filter has run, allUsers is null and new users go straight into the visible
        // rows. Afterwards they go only into the full list and stay hidden until the filter runs
        // again.
        if(allUsers != null)
            allUsers.addAll((Collection<? extends SimpleUser>) collection);
        else
            visibleUsers.addAll((Collection<? extends SimpleUser>) collection);
        rebuildSections();
        notifyDataSetChanged();
    }
    /**
     * Null until the first filter run copies the visible rows into it; from then on it is the
     * unfiltered source that each query is matched against.
     */
    private List<SimpleUser> allUsers;
    private List<SimpleUser> visibleUsers = new ArrayList<>();
    @Override
    public Object getItem(int position) {
        return getUser(position);
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        int position = 0;
        // An index past the end, or a call before any sections exist, falls back to position 0.
        // Every label came from the map's keys, so the lookup always finds a value.
        if(sectionLabels != null && sectionIndex < sectionLabels.length) {
            String sectionLabel = sectionLabels[sectionIndex];
            position = sectionIndexMap.get(sectionLabel);
        }
        return position;
    }

    @Override
    public int getSectionForPosition(int position) {
        if(!visibleUsers.isEmpty()) {
            // The row's first character is compared exactly against the labels, e.g. "Ben" matches
            // label "B". If nothing matches or there are no rows, section 0 is returned.
            String sectionName = getUser(position).getName().substring(0, 1);
            for(int i=0; i < sectionLabels.length; i++) {
                if(sectionName.equals(sectionLabels[i]))
                    return i;
            }
        }
        return 0;
    }

    @Override
    public Object[] getSections() {
        return sectionLabels;
    }


    @Override
    public boolean areAllItemsEnabled() {
        return disabledUsers.isEmpty();
    }

    @Override
    public boolean isEnabled(int pos) {
        // Disabled users are found by set membership, so a user counts as disabled when an equal
        // object is in disabledUsers, not only the same instance.
        SimpleUser user = getUser(pos);
        return !disabledUsers.contains(user);
    }

    class UserFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence query) {
            // Runs on the filter's worker thread. The first call snapshots the current rows as the
            // full list, so later queries can widen the results again after narrowing them.
            if(allUsers == null)
                allUsers = new ArrayList<>(visibleUsers);
            FilterResults results = new Filter.FilterResults();
            ArrayList<SimpleUser> filteredUsers;
            if(query.length() > 0) {
                filteredUsers = new ArrayList<>();
                // Matching is a case-insensitive prefix test: query "an" becomes "AN" and keeps
                // "Ann" and "andy" but not "Dan". Users with an empty name are skipped for a
                // non-empty query.
                String upperStr = query.toString().toUpperCase(Locale.US);

                int NUSER = allUsers.size();
                for(int i=0; i< NUSER; i++) {
                    final SimpleUser user = allUsers.get(i);
                    if(!TextUtils.isEmpty(user.getName()) &&
                            user.getName().toUpperCase(Locale.US).startsWith(upperStr))
                        filteredUsers.add(user);
                }
            } else {
                // return original list
                filteredUsers = new ArrayList<>(allUsers);
            }
            results.count = filteredUsers.size();
            results.values = filteredUsers;

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
            // Runs on the UI thread and swaps in the new list wholesale. Sections are rebuilt
            // before notifying so the fast-scroll index matches the new rows.
            visibleUsers = (List<SimpleUser>) results.values;
            rebuildSections();
            notifyDataSetChanged();
        }
    }

    private String sectionLabels[];
    private final Map<String, Integer> sectionIndexMap = new HashMap<>();
    private UserFilter userFilter;
    @Override
    public Filter getFilter() {
        if(userFilter == null)
            userFilter = new UserFilter();
        return userFilter;
    }
    @Override
    public int getCount() {
        return visibleUsers.size();
    }

    public final SimpleUser getUser(int pos) {
        return visibleUsers.get(pos);
    }

    private static class ViewHolder {
        TextView nameView;
        TextView taglineView;
        TextView selectedView;
        ImageView imageView;
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        if(convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_tag_choice_select, parent, false);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.first_name);
            viewHolder.taglineView = (TextView) convertView.findViewById(R.id.tagline);
            viewHolder.selectedView = (TextView) convertView.findViewById(R.id.selected);
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.image);
            convertView.setTag(viewHolder);
        } else
            viewHolder = (ViewHolder) convertView.getTag();
        // Every branch below sets its view state because rows are recycled. Without the else
        // branches, a row could keep a previous user's badge or background.
        final SimpleUser user = getUser(position);
        viewHolder.nameView.setText(user.getName());
        viewHolder.taglineView.setText(user.getTagLine());
        if(selectedUsers.contains(user)) {
            viewHolder.selectedView.setVisibility(View.VISIBLE);
            // The badge shows selection order, e.g. the third user picked shows "3".
            int i = selectedUsers.indexOf(user);
            viewHolder.selectedView.setText(String.valueOf(i + 1));
        } else {
            viewHolder.selectedView.setVisibility(View.GONE);
        }
        // With no photo URL, the placeholder is set directly instead of starting a load.
        if(TextUtils.isEmpty(user.getPhotoUrl())) {
            viewHolder.imageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.profilepic_ph));
        } else {
            ImageLoader.getInstance().displayImage(user.getPhotoUrl(), viewHolder.imageView, imageOptions);
        }

        // Disabled rows get a fixed tinted background and enabled ones are reset to transparent,
        // because the same view may earlier have shown a disabled user.
        if(isEnabled(position))
            convertView.setBackgroundColor(Color.TRANSPARENT);
        else
            convertView.setBackgroundColor(0xCCAAAAAA);
        return convertView;
    }

    public final int getSelectedCount() {
        return selectedUsers.size();
    }
    /**
     * Walks from the last index to the first, so each letter ends up mapped to its lowest
     * position. For Amy, Ann, Ben this gives A→0, B→2. Users with an empty name get no section
     * of their own.
     */
    private void rebuildSections() {
        sectionIndexMap.clear();
        for(int index=visibleUsers.size()-1; index >= 0; index--) {
            final String name = visibleUsers.get(index).getName();
            if(TextUtils.isEmpty(name))
                continue;
            final String sectionName = name.substring(0, 1);
            sectionIndexMap.put(sectionName, index);
        }
        Set<String> keys = sectionIndexMap.keySet();
        List<String> labels = new ArrayList<>(keys);
        // Labels sort in String order, which goes by character code, so an uppercase "Z" comes
        // before a lowercase "a".
        Collections.sort(labels);
        sectionLabels = labels.toArray(new String[labels.size()]);
    }
}
