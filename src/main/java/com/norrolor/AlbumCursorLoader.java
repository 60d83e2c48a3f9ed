/*
 * Loads one row per photo album on a background thread. It queries every external image from
 * MediaStore and copies only the first image of each bucket id into an in-memory MatrixCursor. The
 * loader keeps the last result in a field. swapCursor is where that field is replaced, where the
 * result is passed on while the loader is started, and where the previous cursor is closed.
 * onReset closes the held cursor and clears it.
 */
package com.norrolor;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.MediaStore;
import android.support.v4.content.AsyncTaskLoader;

import java.util.HashSet;
import java.util.Set;

public class AlbumCursorLoader extends AsyncTaskLoader {

    private Cursor cursor;

    public AlbumCursorLoader(Context context) {
        super(context);
    }

    // load in background
    @Override
    public final Object loadInBackground() {
        String[] columns = new String[]{ MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.ORIENTATION,
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
        Cursor photoCursor = getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, null);

        // Holds the bucket ids already emitted. Images in buckets A, A, B yield two rows: the
        // first A image and the B image.
        Set<Long> idSet = new HashSet<Long>();
        // get only first occurance of album
        photoCursor.moveToFirst();
        int column_index = photoCursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID);
        MatrixCursor albumCursor = new MatrixCursor(columns);
        while(!photoCursor.isAfterLast()) {
            Long id = photoCursor.getLong(column_index);
            if(!idSet.contains(id)) {
                idSet.add(id);
                MatrixCursor.RowBuilder rowBuilder = albumCursor.newRow();
                for(int i=0;i < columns.length; i++) {
                    // Copies every column as a string by index. This works because the query
                    // projection and the MatrixCursor share the same columns array, so index i
                    // means the same column in both.
                    rowBuilder.add(photoCursor.getString(i));
                }
            }
            photoCursor.moveToNext();
        }
        // Closes the source cursor here, because only the copied MatrixCursor leaves this method.
        photoCursor.close();
        return albumCursor;
    }

    @Override public final void onCanceled(Object cursor) {
        super.onCanceled((Cursor) cursor);
        // help GC out
        if (cursor != null) {
            ((Cursor) cursor).close();
        }
    }

    /**
     * Handles a request to start the Loader.
     */
    @Override protected final void onStartLoading() {
        super.onStartLoading();
        // Re-delivers a cursor loaded earlier as soon as the loader starts, so the caller has data
        // before any reload finishes.
        if (cursor != null) {
            swapCursor(cursor);
        }
        // Reloads when content changed while the loader was stopped, or when nothing has been
        // loaded yet.
        if (takeContentChanged() || cursor == null) {
            // Forces an asynchronous load
            forceLoad();
        }
    }

    /**
     * Handles a request to completely reset the Loader.
     */
    @Override protected final void onReset() {
        super.onReset();
        // Ensures the loader is stopped
        onStopLoading();
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }

    // hands the result over through swapCursor
    @Override
    public final void deliverResult(Object cursor) {
        swapCursor((Cursor) cursor);
    }

    private void swapCursor(Cursor cursor) {
        if (isReset() && cursor != null) {
            cursor.close();
        }
        Cursor oldCursor = this.cursor;
        this.cursor = cursor;

        // A result is passed to the base class only while the loader is started. Otherwise it is
        // just kept in the field for the next onStartLoading.
        if (isStarted()) {
            super.deliverResult(cursor);
        }

        // close the old cursor
        if (oldCursor != null && oldCursor != cursor) {
            oldCursor.close();
        }
    }
}
