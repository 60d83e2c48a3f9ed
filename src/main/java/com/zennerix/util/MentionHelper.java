/*
 * Connects a MentionsEditText to a popup list of user suggestions. Each explicit, non-empty query
 * token fires an Ion HTTP request, and the JSON result refills TagPopupAdapter and shows or hides
 * the ListPopupWindow. Picking a row inserts a mention span plus a space and closes the popup. The
 * static serializeMentions turns the edited text into a string where each SimpleUser mention
 * becomes an inline marker carrying its id and name.
 */
package com.zennerix.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.ListPopupWindow;
import android.text.Editable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.norrolor.AgmoUser;
import com.norrolor.URLConst;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.linkedin.android.spyglass.mentions.MentionSpan;
import com.linkedin.android.spyglass.suggestions.SuggestionsResult;
import com.linkedin.android.spyglass.suggestions.interfaces.Suggestible;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsResultListener;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager;
import com.linkedin.android.spyglass.tokenization.QueryToken;
import com.linkedin.android.spyglass.tokenization.impl.WordTokenizer;
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver;
import com.linkedin.android.spyglass.ui.MentionsEditText;
import com.zennerix.model.SimpleUser;
import com.zennerix.ui.post.TagPopupAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class MentionHelper implements AdapterView.OnItemClickListener, SuggestionsResultListener, SuggestionsVisibilityManager, QueryTokenReceiver {

    /**
     * Every query returns this single bucket. onReceiveSuggestionsResult is empty because results
     * are applied directly in the request callback.
     */
    private static final List<String> SEARCH_TYPES = Arrays.asList("user-network");

    /**
     * Tags every search request from this helper with one Ion group object, so those requests can
     * be addressed together.
     */
    private final Object requestGroup = new Object();

    private MentionsEditText editText;
    private ListPopupWindow popup;
    /**
     * Package-private. Its tags list is cleared and refilled directly by the search callback.
     */
    TagPopupAdapter adapter;

    public MentionHelper(EditText editText) {
        // A null argument also fails instanceof, so it throws IllegalArgumentException as well.
        if (!(editText instanceof MentionsEditText)) {
            throw new IllegalArgumentException("Must be an instance of MentionsEditText");
        }
        this.editText = (MentionsEditText) editText;

        this.editText.setTokenizer(new WordTokenizer());
        this.editText.setQueryTokenReceiver(this);
        this.editText.setSuggestionsVisibilityManager(this);

        popup = new ListPopupWindow(this.editText.getContext());
        popup.setAnchorView(this.editText);

        adapter = new TagPopupAdapter(this.editText.getContext());
        popup.setAdapter(adapter);
        popup.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SimpleUser user = adapter.getUser(position);
        // The position comes from the popup's adapter. The appended space separates the mention
        // from the next typed text. Focus is requested after the popup closes so typing continues
        // in the field.
        this.editText.insertMention(user);
        this.editText.getText().append(' ');
        displaySuggestions(false);
        this.editText.requestFocus();
    }

    /**
     * Starts a search only when the token is explicit and the token text is non-empty. Either
     * way it returns the same single search type at once; results arrive later in the callback.
     */
    @Override
    public final List<String> onQueryReceived(@NonNull final QueryToken queryToken) {
        // Implicit tokens and empty keywords send no request, and any suggestions already shown
        // stay as they are.
        if (queryToken.isExplicit() && !queryToken.getKeywords().isEmpty()) {
            Context context = editText.getContext();
            AgmoUser user = AgmoUser.getInstance(context);
            String searchTag = queryToken.getKeywords();
            // The access token from the AgmoUser singleton is embedded in the request URL together
            // with the typed keywords.
            String censored = URLConst.getSearchPeoplePagedUrl(user.getAccessToken(), searchTag);
            Ion.with(context)
                    .load(censored)
                    .group(requestGroup)
                    .as(new TypeToken<ArrayList<SimpleUser>>() {
                    })
                    .setCallback(new FutureCallback() {
                        @Override
                        public void onCompleted(Exception e, Object o) {
                            // Unchecked cast of the parsed JSON. When the request fails (e
                            // non-null) or the result is null, nothing changes: the adapter and
                            // popup keep their previous state.
                            ArrayList<SimpleUser> userResult = (ArrayList<SimpleUser>) o;
                            if (e == null && userResult != null) {
                                SuggestionsResult result = new SuggestionsResult(queryToken, userResult);
                                List<? extends Suggestible> suggestions = result.getSuggestions();
                                // The adapter list is replaced rather than extended. Only
                                // SimpleUser suggestions are copied in; other Suggestible types
                                // are dropped.
                                adapter.tags.clear();
                                int size = suggestions.size();
                                for (int i = 0; i < size; i++) {
                                    Suggestible suggestible = suggestions.get(i);
                                    if (suggestible instanceof SimpleUser) {
                                        adapter.tags.add((SimpleUser) suggestible);
                                    }
                                }
                                adapter.notifyDataSetChanged();
                                // An empty result hides the popup and a non-empty one shows it.
                                MentionHelper.this.displaySuggestions(!adapter.isEmpty());
                            }
                        }
                    });
            return SEARCH_TYPES;
        }
        return SEARCH_TYPES;
    }

    @Override
    public final void displaySuggestions(boolean display) {
        if (display) {
            popup.show();
        } else {
            popup.dismiss();
        }
    }

    @Override
    public final boolean isDisplayingSuggestions() {
        return popup.isShowing();
    }

    @Override
    public void onReceiveSuggestionsResult(@NonNull SuggestionsResult result, @NonNull String bucket) {
    }

    /**
     * Example: for the text "hi Ann!" with a span over "Ann" for user id 7, the result is "hi
     * @[[7:contact:Ann]]!". A span whose mention is not a SimpleUser contributes nothing, and its
     * covered text is dropped too. With no spans, the plain text is returned unchanged.
     */
    public static String serializeMentions(final Editable editable) {
        String fakeCsv = editable.toString();
        final MentionSpan[] mentionSpans = editable.getSpans(0, editable.length(), MentionSpan.class);

        final int length = mentionSpans.length;
        if (mentionSpans.length > 0) {
            // getSpans does not promise positional order, so spans are sorted by start offset
            // before the text between them is copied in sequence.
            Arrays.sort(mentionSpans, new Comparator() {
                @Override
                public final int compare(Object o1, Object o2) {
                    int spanStart1 = editable.getSpanStart(o1);
                    int spanStart2 = editable.getSpanStart(o2);
                    return (spanStart1 < spanStart2) ? -1 : ((spanStart1 == spanStart2) ? 0 : 1);
                }
            });
            StringBuilder builder = new StringBuilder(editable.length());
            int lastTextIndex = 0;
            for (int i = 0; i < length; i++) {
                MentionSpan mentionSpan = mentionSpans[i];
                int start = editable.getSpanStart(mentionSpan);
                int end = editable.getSpanEnd(mentionSpan);

                // Copies the plain text from the previous mention's end up to this mention's
                // start.
                builder.append(editable.subSequence(lastTextIndex, start));

                Object mentionable = mentionSpan.getMention();
                if (mentionable instanceof SimpleUser) {
                    SimpleUser user = (SimpleUser) mentionable;
                    builder.append("@[[");
                    builder.append(user.getUserId());
                    builder.append(":contact:");
                    builder.append(user.getName());
                    builder.append("]]");
                }

                lastTextIndex = end;
            }

            // Appends whatever text follows the last mention.
            builder.append(editable.subSequence(lastTextIndex, editable.length()));

            fakeCsv = builder.toString();
        }
        return fakeCsv;
    }

    public final List<MentionSpan> getMentionSpans() {
        return this.editText.getMentionsText().getMentionSpans();
    }

}
