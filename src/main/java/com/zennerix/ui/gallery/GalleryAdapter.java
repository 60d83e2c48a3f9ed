/*
 * Backs a photo grid from a MediaStore image cursor. It draws one thumbnail per image and, for
 * images whose content URI is in selectedUris, a badge showing the 1-based selection position.
 * swapCursor caches the _id and orientation column indexes that getView reads, so a cursor must be
 * swapped in before rows are drawn. Each thumbnail view's tag holds the URI it last showed.
 * getView checks it to skip reloads, and loadThumbnail's background task checks it to drop stale
 * bitmaps.
 */
package com.zennerix.ui.gallery;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrolor.ImageUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zennerix.R;

import java.util.ArrayList;

public class GalleryAdapter extends SimpleCursorAdapter {
  /**
   * Selected content URI strings in selection order. The owning fragment edits this list directly
   * and then calls notifyDataSetChanged.
   */
  final ArrayList<String> selectedUris = new ArrayList<String>();
  /**
   * Cap on the size of selectedUris. It is checked by whoever adds entries, not by this adapter,
   * and is unlimited by default.
   */
  int maxSelection = Integer.MAX_VALUE;
  private int idColumn;
  private int orientationColumn;

  public GalleryAdapter(Context context)
  {
    // getView inflates and binds its own cells, so no layout or column mapping is given here; the
    // cursor starts null and arrives through swapCursor.
    super(context, -1, null, new String[0], new int[0], 0);
  }

  /**
   * Returns the path of the cached mini thumbnail, or null. When none is cached,
   * a background task asks MediaStore for one and puts it into the image view.
   */
  public static String loadThumbnail(final Context context, final int imageId, final ImageView imageView, final Uri uri)
  {
    final int thumbnailKind = 1;
    String path = null;
    Cursor cursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(context.getContentResolver(), imageId, 1, null);
    if ((cursor != null) && (cursor.getCount() > 0))
    {
      cursor.moveToFirst();
      path = cursor.getString(cursor.getColumnIndex("_data"));
      cursor.close();
    }
    else if (cursor != null)
      cursor.close();
    // With no cached path, null is returned at once while an AsyncTask asks MediaStore to generate
    // the thumbnail; the caller shows a fallback in the meantime.
    if (path == null)
      new AsyncTask<Void, Void, Void>()
      {
        Bitmap bmp;

        private Void loadBitmap()
        {
          Void result = null;
          try
          {
            this.bmp = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), imageId, thumbnailKind, null);
          }
          catch (OutOfMemoryError error)
          {
            System.gc();
          }
          return result;
        }

        @Override
        protected final Void doInBackground(Void... params) {
            return loadBitmap();
          }

          @Override
          protected final void onPostExecute(Void result)
            {
              // The view may have been recycled for another row by now, so the bitmap is applied
              // only if its tag still names the URI this task was started for.
              Uri shownUri = (Uri)imageView.getTag();
              if ((shownUri != null) && (shownUri.equals(uri)))
                imageView.setImageBitmap(this.bmp);
            }
      }
      .execute();
    return path;
  }

  @Override
  public Cursor swapCursor(Cursor cursor)
  {
    if (cursor != null)
    {
      this.idColumn = cursor.getColumnIndex("_id");
      this.orientationColumn = cursor.getColumnIndex("orientation");
      StringBuilder countMessage = new StringBuilder("count = ").append(cursor.getCount());
    }
    return super.swapCursor(cursor);
  }

  @Override
  public View getView(int position, View view, ViewGroup parent)
  {
    ViewHolder holder;
    if (view == null)
    {
      view = LayoutInflater.from(this.mContext).inflate(R.layout.list_item_gallery_photo, parent, false);
      holder = new ViewHolder();
      holder.thumbnail = ((ImageView)view.findViewById(R.id.image));
      holder.selectedMark = ((TextView)view.findViewById(R.id.selected));
      ImageView thumbnail = holder.thumbnail;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        thumbnail.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
      view.setTag(holder);
    }
    else
    {
      holder = (ViewHolder)view.getTag();
    }
    Cursor cursor = (Cursor)getItem(position);
    String id = cursor.getString(this.idColumn);
    Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
    // The list index sets the badge: a URI at index 2 shows "3".
    int index = this.selectedUris.indexOf(uri.toString());
    if (index >= 0)
    {
      holder.selectedMark.setText(String.valueOf(index + 1));
      holder.selectedMark.setSelected(true);
      holder.selectedMark.setVisibility(View.VISIBLE);
      int width = holder.thumbnail.getWidth();
      // Width is 0 before the first layout pass, so the badge keeps its own size until then; once
      // the thumbnail is measured, the badge becomes a square of the same width.
      if (width > 0)
      {
        holder.selectedMark.setWidth(width);
        holder.selectedMark.setHeight(width);
      }
    }
    else
    {
      holder.selectedMark.setSelected(false);
      holder.selectedMark.setVisibility(View.GONE);
    }
    Uri shownUri = (Uri)holder.thumbnail.getTag();
    // A recycled view already showing this URI is not reloaded.
    if ((shownUri == null) || (!shownUri.equals(uri)))
    {
      String path = "";
      if (!TextUtils.isEmpty(id))
        path = loadThumbnail(this.mContext, Integer.parseInt(id), holder.thumbnail, uri);
      // No cached thumbnail, so ImageLoader loads the full image by content URI; the background
      // fetch started by loadThumbnail may replace it later.
      if (TextUtils.isEmpty(path))
      {
        System.gc();
        ImageLoader.getInstance().displayImage(uri.toString(), holder.thumbnail);
      }
      else
      {
        ImageUtil.copyExifOrientation(uri.toString(), path, cursor.getString(this.orientationColumn));
        ImageLoader.getInstance().displayImage("file://" + path, holder.thumbnail);
      }
    }
    // The tag is set after loadThumbnail returns, so the later onPostExecute check matches this
    // URI. GalleryFragment also reads this tag when a cell is clicked.
    holder.thumbnail.setTag(uri);
    return view;
  }

  class ViewHolder
  {
    public ImageView thumbnail;
    public TextView selectedMark;

    ViewHolder()
    {
    }
  }
}
