/*
 * Shows image albums in a grid and lets the user open one to pick photos, building up one
 * selection across albums. An AlbumCursorLoader supplies the album rows. Tapping an album stores
 * its bucket id and name in this fragment's arguments and starts GalleryActivity with all
 * arguments as extras. onActivityResult merges each OK result into the running selection, writes
 * it back into the arguments and sets it as this activity's result. An action mode shows the
 * selection count, and closing it with a non-empty selection finishes the activity; the arguments
 * bundle must be non-null, as newInstance sets it.
 */
package com.zennerix.ui.gallery;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.norrolor.AlbumCursorLoader;
import com.norrolor.ImageUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.zennerix.R;

import java.util.ArrayList;

public class GalleryAlbumFragment extends Fragment
  implements LoaderManager.LoaderCallbacks<Cursor>
{
  protected ActionMode actionMode;
  private SimpleCursorAdapter adapter;
  private GridView gridView;
  private View listContainer;
  private ContentLoadingProgressBar progressBar;
  /**
   * Merged selection from all returned albums; null until the first OK result arrives.
   */
  private ArrayList<String> selectedIds;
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
      // Closing the action mode with picks present ends the whole activity, whose result was
      // already set in onActivityResult.
      if ((GalleryAlbumFragment.this.selectedIds != null) && (!GalleryAlbumFragment.this.selectedIds.isEmpty()))
      {
        GalleryAlbumFragment.this.getActivity().finish();
        return;
      }
      GalleryAlbumFragment.this.getActionBarCompat().setBackgroundDrawable(GalleryAlbumFragment.this.getResources().getDrawable(R.drawable.ab_solid_pollbook));
    }

    @Override
    public final boolean onPrepareActionMode(ActionMode mode, Menu menu)
    {
      // Swaps the action bar to the contextual background; returning false tells the framework the
      // menu was not changed.
      GalleryAlbumFragment.this.getActionBarCompat().setBackgroundDrawable(GalleryAlbumFragment.this.getResources().getDrawable(R.drawable.cab_background_top_pollbook));
      return false;
    }
  };

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
  {
    // Passing true hides the progress bar and reveals the grid once album rows arrive.
    this.adapter.swapCursor(cursor);
    setLoading(true);
  }

  public static Fragment newInstance(Bundle arguments)
  {
    Fragment fragment = new GalleryAlbumFragment();
    fragment.setArguments(arguments);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    container.setBackgroundColor(-460552);
    getActionBarCompat().setTitle("Photo Gallery");
    View view = inflater.inflate(R.layout.grid_view, container, false);
    this.listContainer = view.findViewById(R.id.listContainer);
    this.gridView = ((GridView)view.findViewById(R.id.gridView1));
    this.gridView.setEmptyView(view.findViewById(R.id.empty));
    this.progressBar = ((ContentLoadingProgressBar)view.findViewById(R.id.progressbar));
    String[] columns = { "_id", "bucket_display_name" };
    int[] viewIds = { R.id.image, android.R.id.text1 };
    // Binds each album's _id to the image view through setViewImage below, and its bucket display
    // name to text1.
    this.adapter = new SimpleCursorAdapter(getActivity(), R.layout.list_item_gallery_album, null, columns, viewIds, 0)
    {
      @Override
      public final void setViewImage(ImageView imageView, String id)
      {
          // SimpleCursorAdapter passes the _id column's text as id. The same
          // cached-thumbnail-or-ImageLoader choice as in GalleryAdapter.getView then applies.
          Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
          Uri shownUri = (Uri)imageView.getTag();
          if ((shownUri == null) || (!shownUri.equals(uri)))
          {
              String path = "";
              if (!TextUtils.isEmpty(id))
                  path = GalleryAdapter.loadThumbnail(GalleryAlbumFragment.this.getActivity(), Integer.parseInt(id), imageView, uri);
              if (TextUtils.isEmpty(path))
              {
                  System.gc();
                  ImageLoader.getInstance().displayImage(uri.toString(), imageView);
                  return;
              }
              // The album cursor must carry an orientation column; getColumnIndexOrThrow throws if
              // the loader does not provide one.
              ImageUtil.copyExifOrientation(uri.toString(), path, getCursor().getString(getCursor().getColumnIndexOrThrow("orientation")));
              ImageLoader.getInstance().displayImage("file://" + path, imageView);
          }
      }
    };
    this.gridView.setAdapter(this.adapter);
    PauseOnScrollListener pauseOnScrollListener = new PauseOnScrollListener(ImageLoader.getInstance(), true, true);
    this.gridView.setOnScrollListener(pauseOnScrollListener);
    // Starts in the loading state: progress shown, grid hidden until onLoadFinished.
    setLoading(false);
    // Loader id 0 leads to onCreateLoader, which builds the AlbumCursorLoader.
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
          Cursor cursor = (Cursor)GalleryAlbumFragment.this.adapter.getItem(position);
          String bucketId = cursor.getString(cursor.getColumnIndexOrThrow("bucket_id"));
          String bucketName = cursor.getString(cursor.getColumnIndexOrThrow("bucket_display_name"));
          Intent intent = new Intent(GalleryAlbumFragment.this.getActivity(), GalleryActivity.class);
          // The bucket keys are written into this fragment's own arguments, so they stay there and
          // travel with every later album launch, together with any preselected list.
          GalleryAlbumFragment.this.getArguments().putString("bucket_id", bucketId);
          GalleryAlbumFragment.this.getArguments().putString("bucket_name", bucketName);
          intent.putExtras(GalleryAlbumFragment.this.getArguments());
          // Request code 1069 is matched in onActivityResult.
          GalleryAlbumFragment.this.startActivityForResult(intent, 1069);
      }
    });
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // Any result other than RESULT_OK leaves the selection unchanged.
    if ((requestCode == 1069) && (resultCode == Activity.RESULT_OK))
    {
      // The merge starts from the preselected list in the arguments and appends returned URIs not
      // already present. For example, preselected [a, b] plus returned [b, c] gives [a, b, c].
      this.selectedIds = getArguments().getStringArrayList("preselected");
      if (this.selectedIds == null)
        this.selectedIds = new ArrayList<String>();
      ArrayList<String> extras = data.getStringArrayListExtra("extras");
      if (extras != null)
      {
        int size = extras.size();
        for (int i = 0; i < size; i++)
        {
          String selected = extras.get(i);
          if (!this.selectedIds.contains(selected))
            this.selectedIds.add(selected);
        }
      }
      // The merged list is stored under both keys: the next album launch preselects it, and the
      // result extras carry it under "extras".
      getArguments().putStringArrayList("preselected", this.selectedIds);
      getArguments().putStringArrayList("extras", this.selectedIds);
      Intent result = new Intent();
      // Forwards the returned data URI, which the single-select path fills, together with all
      // arguments.
      result.setData(data.getData());
      result.putExtras(getArguments());
      getActivity().setResult(-1, result);
      // In single mode the pick is final and the activity ends. Otherwise the action mode is
      // started if needed and retitled with the count.
      if (getArguments().getBoolean("single", false))
      {
        getActivity().finish();
      }
      else if ((this.selectedIds != null) && (!this.selectedIds.isEmpty()))
      {
        if (this.actionMode == null)
          this.actionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(this.actionModeCallback);
        this.actionMode.setTitle(this.selectedIds.size() + " selected");
      }
      else if (this.actionMode != null)
      {
        // An empty selection ends the action mode, whose callback then restores the normal action
        // bar background.
        this.actionMode.finish();
      }
    }
  }

  private ActionBar getActionBarCompat()
  {
    return ((AppCompatActivity)getActivity()).getSupportActionBar();
  }

 @Override
 public Loader<Cursor> onCreateLoader(int id, Bundle args)
  {
   return new AlbumCursorLoader(getActivity());
  }

 @Override
 public void onLoaderReset(Loader<Cursor> loader)
  {
   this.adapter.swapCursor(null);
  }

  /**
   * true means loaded, which hides the progress bar and shows the grid; false does the reverse.
   */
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
