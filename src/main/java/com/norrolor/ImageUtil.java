/*
 * Prepares a photo for upload. compressImage decodes it downsampled by a power of two, rotates it
 * upright from its EXIF orientation, and re-encodes it as JPEG into an "upload_cache" folder under
 * the image loader's cache directory. If decoding fails or runs out of memory, the original file
 * is returned unchanged. copyExifOrientation separately copies or overrides the orientation tag
 * from one file to another.
 */
package com.norrolor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtil {
    public static File compressImage(Context context, File file) {
        File newFile = null;
        newFile = compressToCache(context, file);
        return newFile;

    }

    private static File compressToCache(Context context, File file) {

        // Asks the VM to collect garbage before allocating a large bitmap.
        System.gc();
        FileOutputStream fileOutputStream = null;
        Bitmap bitmap  = null;

        File folder = StorageUtils.getCacheDirectory(context);

        File cacheDirectory = new File(folder, "upload_cache");
        // If the subfolder cannot be created, the files go straight into the cache directory.
        if( !cacheDirectory.exists() )
            if( !cacheDirectory.mkdir() )
                cacheDirectory = folder;

        try {
            bitmap = decodeSampledBitmap(file.getAbsolutePath());
            int k = getExifRotation(file.getAbsolutePath());
            // Rotates only when EXIF reports a rotation. Rotation 0 keeps the decoded bitmap as it
            // is.
            if(k != 0) {
                bitmap = rotateBitmap(bitmap, k);
            }
        } catch (OutOfMemoryError e) {
            System.gc();
            if(bitmap != null) {
                bitmap.recycle();
            }
            return file;
        } catch(Exception e) {
            e.printStackTrace();
        }
        if(bitmap == null) {
            return file;
        }


        // Reuses the source file name, so compressing another file with the same name overwrites
        // the earlier cached copy.
        File compressedFile = new File(cacheDirectory, file.getName());

        try {
            fileOutputStream = new FileOutputStream(compressedFile);
            // Always writes JPEG at quality 90, whatever the source format.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);

        } catch (FileNotFoundException e) {
            e.printStackTrace();

        } finally {
            if( fileOutputStream != null ) {
                try {
                    fileOutputStream.flush();
                    fileOutputStream.close();
                } catch( IOException e ) {
                    e.printStackTrace();
                }
            }
            // Recycles the bitmap whether or not the write succeeded, because only the file on
            // disk is returned.
            if(bitmap != null){
                bitmap.recycle();
            }
        }

        file = compressedFile;
        return file;
    }

    private static Bitmap rotateBitmap(Bitmap src,
                                       int degrees) {
        // Rotates about the bitmap's centre. Because createBitmap can return the same instance,
        // the source is recycled only when a new bitmap was created. On OutOfMemoryError, the
        // unrotated source is returned.
        if ((degrees != 0) && (src != null)) {
            Matrix m = new Matrix();
            m.setRotate(degrees, (float) src.getWidth() / 2,
                    (float) src.getHeight() / 2);
            try {
                Bitmap b2 = Bitmap.createBitmap(src, 0, 0, src.getWidth(),
                        src.getHeight(), m, true);
                if (src != b2) {
                    src.recycle();
                    src = b2;
                }
            } catch (OutOfMemoryError ex) {
                ex.printStackTrace();
                System.gc();
            }
        }
        return src;
    }



    private static int getExifRotation(String f){
        int rotate = 0;
        try {
            File imageFile = new File(f);
            ExifInterface exif = new ExifInterface(
                    imageFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, 1);
            // Maps EXIF orientation 6, 8 and 3 to clockwise rotations of 90, 270 and 180 degrees.
            // A missing tag defaults to 1 and gives 0, as do mirrored and unknown values.
            switch (orientation) {
                case 6:
                    rotate = 90;
                    break;
                case 8:
                    rotate = 270;
                    break;
                case 3:
                    rotate = 180;
                    break;
            }
        } catch (Exception e) {
            // A failure to read EXIF is logged and treated as no rotation.
            e.printStackTrace();
        }
        return rotate;
    }

    private static Bitmap decodeSampledBitmap(String path) {

        Bitmap bmp = null;

        FileInputStream fis = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            // The first pass only fills outWidth and outHeight without allocating pixels. The
            // second pass decodes the pixels using the computed sample size.
            options.inJustDecodeBounds = true;
            bmp = BitmapFactory.decodeFile(path, options);
            options.inSampleSize = calculateInSampleSize(options);
            options.inJustDecodeBounds = false;
            try {
                fis = new FileInputStream(path);
                // Decodes through the file descriptor. If opening the stream or decoding throws,
                // it retries with decodeFile and the same options.
                bmp = BitmapFactory.decodeFileDescriptor(fis.getFD(), null,
                        options);
            } catch (Exception e) {
                bmp = BitmapFactory.decodeFile(path, options);
            }
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                }
            }
        }
        return bmp;
    }



    private static int calculateInSampleSize(BitmapFactory.Options options) {

        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        int reqHeightWidth = 1024;

        // A bitmap with both sides at or under 1024 keeps sample size 1. A 3000×800 image also
        // stays at 1, because the loop needs both halved sides to exceed 1024, and 400 does not.
        if (height > reqHeightWidth || width > reqHeightWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2
            // and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeightWidth
                    && (halfWidth / inSampleSize) > reqHeightWidth) {
                // For an 8000×6000 image, the halves are 4000×3000. The sample grows 1→2→4 and
                // stops when 1000 is no longer above 1024, so the image decodes at 2000×1500.
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public static void copyExifOrientation(String srcPath, String destPath, String rotateOrientation) {
        try {
            ExifInterface oldexif = new ExifInterface(
                    srcPath.toString());
            String sOrientation = oldexif.getAttribute(ExifInterface.TAG_ORIENTATION);
            // A non-null rotateOrientation replaces whatever orientation tag the source file has.
            if( rotateOrientation != null )
                sOrientation = rotateOrientation;
            ExifInterface exif = new ExifInterface(destPath);
            if (sOrientation != null) {
                String out = sOrientation;
                // Translates degree strings into EXIF codes: "270"→"8", "180"→"3", "90"→"6". Any
                // other value, such as a code already read from the source, is written unchanged.
                if (sOrientation.equals("270"))
                    out = "8";
                else if (sOrientation.equals("180"))
                    out = "3";
                else if (sOrientation.equals("90"))
                    out = "6";
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, out);
            }
            // Saves the destination even when no orientation was set. IOExceptions are only
            // logged.
            exif.saveAttributes();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
