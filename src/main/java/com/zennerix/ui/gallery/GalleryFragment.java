/*
 * Shows the images of one album in a grid and lets the user pick up to ten, or one in single mode,
 * then returns the picks to the caller. The arguments supply the bucket id for the CursorLoader
 * query, the title, the single flag and any preselected URIs. Each click toggles a URI in the
 * shared GalleryAdapter.selectedUris list, which getView draws as numbered badges.
 * finishWithSelection sets the result and ends the activity. It runs on the first pick in single
 * mode, or when the action mode closes with picks.
 */
package com.zennerix.ui.gallery;

import android.annotation.TargetApi;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.zennerix.R;

import java.util.ArrayList;

@TargetApi(11)
public class GalleryFragment extends Fragment
  implements LoaderManager.LoaderCallbacks<Cursor>
{
  protected ActionMode actionMode;
  private GalleryAdapter adapter;
  private GridView gridView;
  private View listContainer;
  private ContentLoadingProgressBar progressBar;
  private boolean singleSelect;
  private final ActionMode.Callback actionModeCallback = new ActionMode.Callback()
  {
    @Override
    public final boolean onActionItemClicked(ActionMode mode, MenuItem item)
  {
        return true;
    }

    @Override
    public final boolean onCreateActionMode(ActionMode mode, Menu menu)
    {
      return true;
    }

    @Override
    public final void onDestroyActionMode(ActionMode mode)
    {
      // Dismissing the action mode with picks present returns them. With an empty selection it
      // only restores the normal action bar background.
      if (GalleryFragment.this.adapter.selectedUris.size() > 0)
      {
        GalleryFragment.finishWithSelection(GalleryFragment.this);
        return;
      }
      GalleryFragment.this.getActionBarCompat().setBackgroundDrawable(GalleryFragment.this.getResources().getDrawable(R.drawable.ab_solid_pollbook));
    }

    @Override
    public final boolean  onPrepareActionMode(ActionMode mode, Menu menu)
    {
      GalleryFragment.this.getActionBarCompat().setBackgroundDrawable(GalleryFragment.this.getResources().getDrawable(R.drawable.cab_background_top_pollbook));
      return false;
    }
  };

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
  {
    StringBuilder countMessage = new StringBuilder("onloadfinish = ").append(cursor.getCount());
    this.adapter.swapCursor(cursor);
    // Reveals the grid once rows arrive.
    setLoading(true);
  }

  /** Hands the selected image URIs back to the calling activity and closes it. */
  static void finishWithSelection(GalleryFragment fragment)
  {
    Intent intent = new Intent();
    ArrayList<String> selected = fragment.adapter.selectedUris;
    // Callers reach here only with at least one entry. Single mode returns the first URI as the
    // intent data; otherwise the whole list goes under "extras", which
    // GalleryAlbumFragment.onActivityResult reads.
    if (fragment.singleSelect)
      intent.setData(Uri.parse(selected.get(0)));
    else
      intent.putStringArrayListExtra("extras", selected);
    fragment.getActivity().setResult(-1, intent);
    fragment.getActivity().finish();
  }

  public static Fragment newInstance(Bundle arguments)
  {
    Fragment fragment = new GalleryFragment();
  fragment.setArguments(arguments);
  return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    container.setBackgroundColor(-460552);
    getActionBarCompat().setTitle(getArguments().getString("bucket_name"));
    this.singleSelect = getArguments().getBoolean("single", false);
    ArrayList<String> preselected = getArguments().getStringArrayList("preselected");
    View view = inflater.inflate(R.layout.grid_view, container, false);
    this.listContainer = view.findViewById(R.id.listContainer);
    this.gridView = ((GridView)view.findViewById(R.id.gridView1));
    this.gridView.setEmptyView(view.findViewById(R.id.empty));
    this.progressBar = ((ContentLoadingProgressBar)view.findViewById(R.id.progressbar));
    this.adapter = new GalleryAdapter(getActivity());
    // The click handler below enforces this limit.
    this.adapter.maxSelection = 10;
    // Preselected URIs are copied into the adapter, and the action mode opens showing their count
    // before any click.
    if ((preselected != null) && (!preselected.isEmpty()))
    {
      GalleryAdapter galleryAdapter = this.adapter;
      galleryAdapter.selectedUris.clear();
      galleryAdapter.selectedUris.addAll(preselected);
      galleryAdapter.notifyDataSetChanged();
      this.actionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(this.actionModeCallback);
      this.actionMode.setTitle(preselected.size() + " selected");
    }
    this.gridView.setAdapter(this.adapter);
    PauseOnScrollListener pauseOnScrollListener = new PauseOnScrollListener(ImageLoader.getInstance(), true, true);
    this.gridView.setOnScrollListener(pauseOnScrollListener);
    setLoading(false);
    getLoaderManager().initLoader(0, null, this);
    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> parent, View itemView, int position, long id)
      {
        // In multi-select the first click opens the action mode; single mode never starts one
        // here.
        if ((GalleryFragment.this.actionMode == null) && (!GalleryFragment.this.singleSelect))
          GalleryFragment.this.actionMode = ((AppCompatActivity)GalleryFragment.this.getActivity()).startSupportActionMode(GalleryFragment.this.actionModeCallback);
      GalleryAdapter galleryAdapter = GalleryFragment.this.adapter;
      // The URI comes from the thumbnail tag that GalleryAdapter.getView set when binding this
      // cell.
      Uri uri = (Uri)((GalleryAdapter.ViewHolder)itemView.getTag()).thumbnail.getTag();
      // Toggle the clicked image, up to the adapter's selection limit
      int index = galleryAdapter.selectedUris.indexOf(uri.toString());
      // For example, with the cap at 10 and ten picks, an eleventh unselected image is refused
      // with a toast and the list stays at ten.
      if (index != -1)
        galleryAdapter.selectedUris.remove(index);
      else if (galleryAdapter.selectedUris.size() >= galleryAdapter.maxSelection)
        Toast.makeText(GalleryFragment.this.getActivity(), "You can only select " + galleryAdapter.maxSelection + " pictures at one go on mobile", Toast.LENGTH_SHORT).show();
      else
        galleryAdapter.selectedUris.add(uri.toString());
      galleryAdapter.notifyDataSetChanged();
      int size = GalleryFragment.this.adapter.selectedUris.size();
        // With no picks left, the action mode is closed and cleared, so the next click starts a
        // new one.
        if (size <= 0)
        {
          if (GalleryFragment.this.actionMode != null)
            GalleryFragment.this.actionMode.finish();
          GalleryFragment.this.actionMode = null;
          return;
        }
        // In single mode the first pick ends the screen at once.
        if ((size == 1) && (GalleryFragment.this.singleSelect))
        {
          GalleryFragment.finishWithSelection(GalleryFragment.this);
          return;
        }
      GalleryFragment.this.actionMode.setTitle(size + " selected");
      }
    });
    this.adapter.notifyDataSetChanged();
  }

  @Override
  public void onDestroy()
  {
    this.gridView = null;
    super.onDestroy();
  }

  private ActionBar getActionBarCompat()
  {
    return ((AppCompatActivity)getActivity()).getSupportActionBar();
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args)
  {
    // Requests _id and orientation, the two columns GalleryAdapter.swapCursor looks up, for images
    // in the argument bucket, newest _id first.
    String[] projection = { "_id", "orientation" };
    String[] selectionArgs = { getArguments().getString("bucket_id") };
    return new CursorLoader(getActivity(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, "bucket_id=?", selectionArgs, "_id DESC");
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader)
  {
    // Detaches the cursor from the adapter when the loader resets.
    this.adapter.swapCursor(null);
  }

  private void setLoading(boolean loaded)
  {
    if (loaded)
    {
      this.progressBar.hide();
      this.listContainer.setVisibility(View.VISIBLE);
      return;
    }
    this.progressBar.show();
    this.listContainer.setVisibility(View.GONE);
  }
}
