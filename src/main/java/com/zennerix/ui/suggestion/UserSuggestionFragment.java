/*
 * Shows a paged list of suggested users, either as a dialog with a DONE button or embedded in an
 * activity. Both ways go through createContentView, which builds the list and starts
 * loadSuggestions; onCreateDialog wraps that content in an AlertDialog, and onCreateView builds it
 * only when there is no dialog. Each load asks UserController for users starting at the adapter's
 * current count, appends them and merges them into FollowHolder. The endless list keeps asking for
 * more while full pages of 30 arrive.
 */
package com.zennerix.ui.suggestion;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.norrolor.ErrorUtil;
import com.norrolor.widget.EndlessListView;
import com.zennerix.R;
import com.zennerix.controller.NetworkCallback;
import com.zennerix.controller.UserController;
import com.zennerix.model.SimpleUser;
import com.zennerix.ui.profile.ProfileActivity;
import com.zennerix.ui.profile.ProfileFollowAdapter;
import com.zennerix.util.FollowHolder;

import java.util.ArrayList;
import java.util.Collections;

public class UserSuggestionFragment extends DialogFragment {

	// ************************************
	// Public Static APIs
	// ************************************

	public static Fragment newInstance() {
		return new UserSuggestionFragment();
	}
	
	public static DialogFragment newInstanceWithListener(DialogInterface.OnDismissListener listener) {
		UserSuggestionFragment f = new UserSuggestionFragment();
		f.dismissListener = listener;
		return f;
	}

	// ************************************
	// Instance Fields
	// ************************************

	/** The adapter. */
	private ProfileFollowAdapter adapter;

	/** The list view. */
	private EndlessListView listView;

	/** The empty view. */
	private TextView emptyView;

	/** The progress bar. */
	private ContentLoadingProgressBar progressBar;

	private View progressContainer;
	
	private AlertDialog dialog;
	
	private DialogInterface.OnDismissListener dismissListener;

	// ************************************
	// Lifecycle
	// ************************************
	
	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Content is built before the dialog field is assigned, so the first loadSuggestions sees
		// a null dialog and cannot hide DONE; the show listener below does it instead.
		View content = createContentView(LayoutInflater.from(getActivity()), null);
		dialog = new AlertDialog.Builder(getActivity())
				.setView(content)
				.setTitle("Suggested Voters")
				.setPositiveButton("DONE", null)
				.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				// The DONE button exists only once the dialog is shown, so it is hidden here if
				// the first load is still running.
				if (dialogInterface != null && progressContainer.getVisibility() == View.VISIBLE) {
					((AlertDialog)dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.INVISIBLE);
				}
			}
		});
		return dialog;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ActionBar actionBar = ((AppCompatActivity) getActivity())
				.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowCustomEnabled(false);
		}

		View content = null;
		// In dialog mode onCreateDialog has already built the content, so null is returned to
		// avoid a second copy; otherwise the activity window gets a grey background and the
		// content is built here.
		if (getDialog() == null) {
			getActivity().getWindow().setBackgroundDrawable(
					new ColorDrawable(0xFFE6E6E6));
			content = createContentView(inflater, container);
		}

		return content;
	}

	private View createContentView(LayoutInflater inflater, ViewGroup container) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.list_view_endless_pollbooker,
				container, false);

		ActionBar actionBar = ((AppCompatActivity) getActivity())
				.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle("Voters");
		}

		listView = (EndlessListView) view.findViewById(R.id.listView);
		emptyView = (TextView) view.findViewById(R.id.empty);

		progressBar = (ContentLoadingProgressBar) view
				.findViewById(R.id.progressbar);
		progressContainer = view
				.findViewById(R.id.progressbarContainer);

		adapter = new ProfileFollowAdapter(getActivity(), new ArrayList<SimpleUser>());
		listView.setAdapter(adapter);
		listView.setOnLoadMoreListener(loadMoreListener);
		listView.setOnItemClickListener(itemClickListener);

		// Reads the listDivider drawable id from the Pollbook_Main style and decodes it into a
		// bitmap that becomes the divider.
		TypedArray a = getActivity().getTheme().obtainStyledAttributes(
				R.style.Pollbook_Main,
				new int[] { android.R.attr.listDivider });
		int listDividerId = a.getResourceId(0, 0);
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
				listDividerId);
		BitmapDrawable divider = new BitmapDrawable(getResources(), bitmap);
		// A TypedArray must be recycled once its values are read.
		a.recycle();

		// Converts one density-independent pixel to pixels using the horizontal dpi, e.g. xdpi 320
		// gives 320 / 160 * 1.0 = 2 px.
		int dividerSize = Math.round(getResources().getDisplayMetrics().xdpi
				/ DisplayMetrics.DENSITY_DEFAULT * 1.0f);
		listView.setDivider(divider);
		listView.setDividerHeight(dividerSize);
		listView.setPadding(0, 0, 0, 0);
		listView.setCacheColorHint(Color.WHITE);
		listView.setBackgroundColor(Color.WHITE);
		listView.setSelector(R.drawable.selectable_background_pollbook);
		// The first page is requested as soon as the view exists, at offset 0.
		loadSuggestions();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Passes the shown users to FollowHolder.replaceWithCached and redraws, so any changes
		// that call makes to the list appear when the screen returns.
		FollowHolder.replaceWithCached(adapter.users);
		adapter.notifyDataSetChanged();
	}

	// ~ Methods
	// --------------------------------------------------------------------------------------

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onCreateOptionsMenu(android.view
	 * .Menu)
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.pollbookers, menu);

		super.onCreateOptionsMenu(menu, inflater);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.support.v4.app.Fragment#onOptionsItemSelected(android.view.MenuItem
	 * )
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		// Refresh only reorders the users already loaded at random; no new request is made.
		if (item.getItemId() == R.id.refresh) {
			Collections.shuffle(adapter.users);
			adapter.notifyDataSetChanged();

			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public void onDismiss(DialogInterface dialogInterface) {
		super.onDismiss(dialogInterface);
		if (dismissListener != null) {
			dismissListener.onDismiss(dialogInterface);
		}
	}

	private void loadSuggestions() {
		// The full progress view and the hidden DONE button apply only while the list is empty,
		// i.e. to the first page.
		if (adapter.isEmpty()) {
			progressBar.show();
			progressContainer.setVisibility(View.VISIBLE);
			if (dialog != null) {
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.INVISIBLE);
			}
		}

		// The last argument is the offset, the number of users already loaded, e.g. 0 at first,
		// then 30 after one full page.
		UserController.getSuggestedUsers(getActivity(), new NetworkCallback() {

					@Override
					public void onCompleted(Exception e, Object result) {
						@SuppressWarnings("unchecked")
						ArrayList<SimpleUser> list = (ArrayList<SimpleUser>) result;
						// Loading state is cleared and DONE restored before the error check, so a
						// failed request also ends the spinner.
						listView.finishLoading();
						progressBar.hide();
						progressContainer.setVisibility(View.GONE);
						if (dialog != null) {
							dialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
						}
						if (e != null) {
							ErrorUtil.showError(getActivity(), e);
						} else {
							// keep loading more only while a full page came back
							listView.footerAdded = (list.size() >= 30);
							// An empty result sets the empty message, and any users enable the
							// options menu with its refresh item.
							if (list.isEmpty()) {
								emptyView.setText("No suggested people to follow");
								listView.setEmptyView(emptyView);
							} else {
								setHasOptionsMenu(true);
							}

							// New users are appended after the existing ones, which also advances
							// the offset for the next request.
							adapter.addAll(list);

							// merge users into holder
							FollowHolder.merge(list);
						}
					}
				}, adapter.getCount());
	}

	// ~ Inner Classes and Members
	// ------------------------------------------------------------------------------------

	/** The item click listener. */
	private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, final View v,
				int position, long id) {
			SimpleUser user = (SimpleUser) adapter.getItem(position);
			ProfileActivity.start(getActivity(), user);
		}
	};

	/** Loads more suggestions when the end of the list is reached. */
	private final EndlessListView.OnLoadMoreListener loadMoreListener = new EndlessListView.OnLoadMoreListener() {
		@Override
		public void onLoadMore() {
			// Each trigger appends one more page through the same path as the first load.
			loadSuggestions();
		}
	};

}
