/*
 * Static helpers that decode, encode, crop, scale, rotate and colour-adjust Bitmaps, and that copy
 * images and videos to and from storage. Decoding from a Uri first reads only the bounds to choose
 * a sample size, reads the orientation from the media provider or EXIF, then reopens the stream
 * for the real decode and rotates the result. The crop helpers all cut around the centre, and the
 * combined helpers call a crop and a scale in a fixed order. Storage helpers return false or null
 * on failure instead of throwing.
 */
package com.lorlavel.tplib.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import com.lorlavel.tplib.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BitmapUtil {
    public static Bitmap decode(Context c, String file) {
        return decode(c, new File(file));
    }

    public static Bitmap decode(Context c, File file) {
        Uri uri = Uri.fromFile(file);
        // Files are decoded through the Uri path with an 800x800 bound and a 4000000-byte limit,
        // so large files come back subsampled and rotated upright.
        return getBitmapFromUri(c, uri, 800, 800, 4000000);
    }

    public static Bitmap decode(byte[] image) {
        Bitmap bitmap = null;

        if (image != null) {
            bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
        }

        return bitmap;
    }

    /**
     * Takes ownership of the stream: it is closed after decoding, and a close failure is ignored.
     */
    public static Bitmap decode(InputStream is) {
        Bitmap bitmap = null;

        if (is != null) {
            bitmap = BitmapFactory.decodeStream(is);
            try {
                is.close();
            } catch (IOException e) {}
        }

        return bitmap;
    }

    public static byte[] encodeToPNG(Bitmap image) {
        if (image != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 100 has no effect here; null is returned when
            // compression reports failure.
            boolean success = image.compress(Bitmap.CompressFormat.PNG, 100, baos);
            if (success) {
                return baos.toByteArray();
            }
        }

        return null;
    }

    public static byte[] encodeToJPEG(Bitmap image) {
        if (image != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Quality 75 trades size for fidelity; unlike the PNG path, this is lossy.
            boolean success = image.compress(Bitmap.CompressFormat.JPEG, 75, baos);
            if (success) {
                return baos.toByteArray();
            }
        }

        return null;
    }

    /**
     * Crops, if needed, Bitmap to square.
     *
     * @param bitmap
     * @return
     */
    public static Bitmap cropBitmap(Bitmap bitmap) {
        try {
            // Example: a 600x800 bitmap is taller, so the y offset is (800-600)/2 = 100 and rows
            // 100 to 699 are kept as a 600x600 square. An already square bitmap falls through both
            // branches and is returned as is.
            if (bitmap.getHeight() > bitmap.getWidth()) {
                bitmap = Bitmap.createBitmap(bitmap,
                        0,
                        (bitmap.getHeight() - bitmap.getWidth()) / 2,
                        bitmap.getWidth(),
                        bitmap.getWidth());
            } else if (bitmap.getWidth() > bitmap.getHeight()) {
                bitmap = Bitmap.createBitmap(bitmap,
                        (bitmap.getWidth() - bitmap.getHeight()) / 2,
                        0,
                        bitmap.getHeight(),
                        bitmap.getHeight());
            }
        } catch (NullPointerException e) {
            // a null bitmap is returned unchanged
        }

        return bitmap;
    }

    /**
     * Crops, if needed, the Bitmap around its center to the given aspect ratio (width / height).
     * If the Bitmap is relatively taller the height is trimmed, if it is relatively wider the
     * width is trimmed.
     *
     * @param bitmap
     * @param aspectRatio
     * @return
     */
    public static Bitmap cropBitmap(Bitmap bitmap, double aspectRatio) {
        int width  = bitmap.getWidth();
        int height = bitmap.getHeight();

        double bitmapRatio = (double) width / (double) height;
        // Example: 1000x500 with aspectRatio 1.0 gives bitmapRatio 2.0, so the width branch keeps
        // newWidth 500 starting at x 250. Equal ratios take neither branch and return the input
        // unchanged.
        if (bitmapRatio < aspectRatio) {
            // need to crop height
            int newHeight = (int) (width / aspectRatio);
            int y = (height - newHeight) / 2;
            if (y < 0) y = 0;
            bitmap = Bitmap.createBitmap(bitmap,
                    0,
                    y,
                    width,
                    newHeight);
        } else if (bitmapRatio > aspectRatio) {
            // need to crop width
            int newWidth = (int) (height * aspectRatio);
            int x = (width - newWidth) / 2;
            if (x < 0) x = 0;
            bitmap = Bitmap.createBitmap(bitmap,
                    x,
                    0,
                    newWidth,
                    height);
        }

        return bitmap;
    }

    /**
     * Crops a Bitmap around its center to at most the target width and height.
     * @param bitmap
     * @param targetWidth
     * @param targetHeight
     * @return
     */
    public static Bitmap cropBitmapCenterTop(Bitmap bitmap, int targetWidth, int targetHeight) {
        int x = 0;
        int y = 0;

        // Offsets stay 0 in a dimension that is already within the target, and the size is clamped
        // with Math.min, so a 1000x800 bitmap cut to 600x600 starts at (200, 100) while a smaller
        // bitmap is returned at its own size.
        if (bitmap.getWidth() > targetWidth) x = (bitmap.getWidth() - targetWidth) / 2;
        if (bitmap.getHeight() > targetHeight) y = (bitmap.getHeight() - targetHeight) / 2;

        return Bitmap.createBitmap(bitmap, x, y, Math.min(bitmap.getWidth(), targetWidth), Math.min(bitmap.getHeight(), targetHeight));
    }

    public static Bitmap scale(Bitmap image, int width, int height) {
        Bitmap scaledImage = null;

        if (image != null) {
            // Only a size mismatch creates a new bitmap; otherwise the same instance is returned,
            // so callers cannot assume they own a separate copy. Null input gives null.
            if (image.getWidth() != width || image.getHeight() != height) {
                scaledImage = Bitmap.createScaledBitmap(image, width, height, true);
            }
            else {
                scaledImage = image;
            }
        }

        return scaledImage;
    }

    public static Bitmap cropAndScale(Bitmap bitmap, int size) {
        // Cropping to a square first keeps the aspect ratio intact when scaling to size x size.
        return BitmapUtil.scale(BitmapUtil.cropBitmap(bitmap), size, size);
    }

    public static Bitmap scaleAndCrop(Bitmap bitmap, int width, int height) {
        // Scales to a square of the larger requested side regardless of the source's proportions,
        // then crops the centre; for 400x300 the bitmap becomes 400x400 and the crop keeps rows 50
        // to 349.
        bitmap = BitmapUtil.scale(bitmap, Math.max(width,  height), Math.max(width, height));
        bitmap = BitmapUtil.cropBitmapCenterTop(bitmap, width, height);
        return bitmap;
    }

    public static Bitmap decodeSampledBitmapFromResource(Resources res,
                                                         int resId,
                                                         int reqWidth,
                                                         int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this call only fills outWidth and outHeight and allocates
        // no pixels.
        BitmapFactory.decodeResource(res, resId, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * Example: a raw 3000x2000 image requested at 800x600 gives rounded ratios 4 (width) and 3
     * (height); the smaller, 3, is used. Images within both bounds keep 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width  = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = Math.round((float) height / (float) reqHeight);
            final int halfWidth  = Math.round((float) width / (float) reqWidth);

            // Choose the smallest ratio as inSampleSize value
            inSampleSize = halfHeight < halfWidth ? halfHeight : halfWidth;
        }

        return inSampleSize;
    }

    public static int getOrientation(ContentResolver resolver, Uri uri) {
        String scheme = uri.getScheme();
        int orientation = 0;

        // The URI must carry a scheme, since it is compared directly. Content URIs read the
        // provider's ORIENTATION column in degrees, file URIs map the EXIF tag to degrees, and any
        // other scheme yields 0.
        if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
            Cursor cursor = resolver.query(uri, null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        int column = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
                        // A missing column or empty cursor leaves the orientation at 0.
                        if (column >= 0) orientation = cursor.getInt(column);
                    }
                }
                finally {
                    cursor.close();
                }
            }
        } else if (scheme.equals(ContentResolver.SCHEME_FILE)) {
            try {
                ExifInterface exif = new ExifInterface(uri.getPath());
                int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                switch (exifOrientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    orientation = 270;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    orientation = 180;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_90:
                    orientation = 90;
                    break;

                case ExifInterface.ORIENTATION_NORMAL:
                default:
                    orientation = 0;
                    break;
                }

            } catch (IOException ioe) {}
        }

        return orientation;
    }

    /**
     * The input bitmap is recycled, so callers must use only the returned bitmap afterwards; a 90
     * or 270 rotation swaps width and height.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int orientation) {        
        Matrix matrix = new Matrix();
        matrix.postRotate(orientation);
        Bitmap tempBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        bitmap.recycle();
        bitmap = tempBitmap;

        return bitmap;
    }
    public static Bitmap getBitmapFromUri(Context c, Uri uri, int maxImageWidth, int maxImageHeight, long maxImageSizeBytes) {
        InputStream in = null;
        Bitmap bitmap = null;

        if (uri != null) {
            ContentResolver cr = c.getContentResolver();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Orientation is read before the stream is opened, from the provider or file metadata
            // rather than the image stream.
            int orientation = getOrientation(cr, uri);

            try {
                in = cr.openInputStream(uri);
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(in, null, options);

                options.inJustDecodeBounds = false;

                // bring height/width down to max desired image size
                if (options.outHeight > 0 && options.outWidth > 0) {
                    // Example: a 3200x2400 image with an 800 maximum is wider, so inSampleSize is
                    // 3200/800 = 4. Integer division means a 1000x900 image gets 1, i.e. no
                    // subsampling.
                    if (options.outHeight > maxImageHeight || options.outWidth > maxImageWidth) {
                        if (options.outHeight > options.outWidth) {
                            options.inSampleSize = options.outHeight / maxImageHeight;
                        } else {
                            options.inSampleSize = options.outWidth / maxImageWidth;
                        }
                    }
                }

                // reopen the stream, the bounds pass has consumed it
                in.close();
                in = cr.openInputStream(uri);

                // The byte limit is checked against the bytes available on the reopened stream; an
                // oversize image shows a toast and returns null.
                if (in == null || in.available() >= maxImageSizeBytes) {
                    Toast.makeText(c, c.getResources().getString(R.string.image_too_big), Toast.LENGTH_SHORT).show();
                } else {
                    bitmap = BitmapFactory.decodeStream(in, null, options);
                    // A failed decode gives null, which is returned without rotating.
                    if (orientation > 0 && bitmap != null) {
                        // Rotation happens after the subsampled decode, so the bitmap being
                        // rotated is already reduced.
                        bitmap = BitmapUtil.rotateBitmap(bitmap, orientation);
                    }
                }

                in.close();
            } catch (IllegalStateException e) {
                // Any open, read or state failure ends with null instead of a partial bitmap.
                bitmap = null;
                e.printStackTrace();
            } catch (IOException e) {
                bitmap = null;
                e.printStackTrace();
            }
        }

        return bitmap;
    }

    public static boolean saveToDownloads(Context context, Bitmap bitmap, String imageName) {
        // Save into the public downloads directory.
        final File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) , String.format("%1$s.jpg", imageName));
        try {
            OutputStream fOut = new FileOutputStream(file);
            // JPEG quality 100 is used here, unlike the 75 in encodeToJPEG.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
            fOut.close();

            // Let the media scanner index the saved file.
            MediaScannerConnection.scanFile(context, new String[]{file.toString()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        // Nothing is done when the scan finishes; the method returns true without
                        // waiting for the scan.
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    });
        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException e) {
            return false;
        }

        return true;
    }

    public static File getTempPhotoFile() {
        File photoDir = null;
        try {
            // The capture target is a fixed file name at the external storage root, so each
            // capture overwrites the previous one; null signals that the path could not be built.
            photoDir = new File(Environment.getExternalStorageDirectory(), "textplus_externaltmp.jpg");
        } catch (Exception e) {
            e.printStackTrace();
            photoDir = null;
        }
        return photoDir;
    }

    public static File getMovieDirectory() {
        File movieDir;

        // API level 8 and above use the public movies directory; older levels fall back to a
        // "Movie" folder under external storage, or null if that root is unavailable.
        if (Build.VERSION.SDK_INT >= 8) {
            movieDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_MOVIES);
        } else {
            movieDir = Environment.getExternalStorageDirectory();
            if (movieDir != null) {
                movieDir = new File(movieDir, "Movie");
            }
        }
        return movieDir;
    }

    public static Boolean saveVideoFromUri(Context context, Uri contentUri, String targetFilePath) {
        ContentResolver cr = context.getContentResolver();
        InputStream is;
        OutputStream os;

        try {
            is = cr.openInputStream(contentUri);
            os = new FileOutputStream(targetFilePath);

            byte[] buffer = new byte[1024];
            int readCount = 0;

            // Copies in 1024-byte chunks until read returns 0 or -1; the target file is created or
            // overwritten by the output stream.
            while ((readCount = is.read(buffer)) > 0) {
                os.write(buffer, 0, readCount);
            }

            os.close();
            is.close();
        }  catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    private static float cleanValue(float p_val, float p_limit) {
        // Clamps into [-limit, limit]; with limit 180, 250 becomes 180 and -400 becomes -180.
        return Math.min(p_limit, Math.max(-p_limit, p_val));
    }

    public static void adjustHue(ColorMatrix cm, float value) {
        // Degrees are clamped to [-180, 180] and converted to radians, so 90 becomes pi/2, giving
        // cos 0 and sin 1 in the matrix below. A zero angle leaves cm untouched.
        value = cleanValue(value, 180f) / 180f * (float) Math.PI;
        if (value == 0) {
            return;
        }
        float cosVal = (float) Math.cos(value);
        float sinVal = (float) Math.sin(value);
        float lumR = 0.213f;
        float lumG = 0.715f;
        float lumB = 0.072f;
        // Rows are the red, green and blue outputs built from the luminance weights plus cos and
        // sin terms; the alpha row passes alpha through and the offsets stay 0.
        float[] mat = {
            lumR + cosVal * (1 - lumR) + sinVal * (-lumR),
            lumG + cosVal * (-lumG) + sinVal * (-lumG),
            lumB + cosVal * (-lumB) + sinVal * (1 - lumB), 0, 0,
            lumR + cosVal * (-lumR) + sinVal * (0.143f),
            lumG + cosVal * (1 - lumG) + sinVal * (0.140f),
            lumB + cosVal * (-lumB) + sinVal * (-0.283f), 0, 0,
            lumR + cosVal * (-lumR) + sinVal * (-(1 - lumR)),
            lumG + cosVal * (-lumG) + sinVal * (lumG),
            lumB + cosVal * (1 - lumB) + sinVal * (lumB), 0, 0,
            0, 0, 0, 1, 0,
            0, 0, 0, 0, 1 };
        // postConcat applies the hue rotation after whatever cm already holds, so repeated calls
        // accumulate.
        cm.postConcat(new ColorMatrix(mat));
    }
}
