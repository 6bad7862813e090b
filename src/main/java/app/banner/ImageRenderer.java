/*
 * Loads an image into the cached bitmap on resize, from a content URI when the request has one and
 * otherwise from a file path, honouring EXIF rotation, the view size and the scale factors. resize
 * stores the view size and scales before decoding because configureSampling and orientAndFit read
 * those fields. render just returns whatever bitmap resize left, which is null after a failed
 * decode. canRender always reports false, and release clears pending handler messages before the
 * base class recycles the bitmap.
 */
package app.banner;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import app.layout.DelayedHandler;
import android.media.ExifInterface;
import ads.AdRequest;

import java.io.FileDescriptor;
import java.io.FileInputStream;

public final class ImageRenderer extends TextRenderer implements Renderable {
    /**
     * Per-axis factors applied to the decoded size; both orientAndFit and the sample-size choice
     * multiply image dimensions by them.
     */
    public float scaleX = 1.0f, scaleY = 1.0f;
    public int viewHeight, viewWidth;
    public Context context;
    public DelayedHandler handler;

    public ImageRenderer(Context context, DelayedHandler delayedHandler) {
        this.context = context;
        this.handler = delayedHandler;
    }

    public Bitmap render(float boundsWidth, float boundsHeight) {
        return bitmap;
    }

    public boolean canRender(boolean wasEnabled) {
        return false;
    }

    @Override
    public void resize(AdRequest adRequest, int viewWidth, int viewHeight, float scaleX, float scaleY) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        Bitmap newBitmap = null;
        Uri contentUri = adRequest.getUri();
        if (contentUri != null) {
            ParcelFileDescriptor fileDescriptor = null;
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferQualityOverSpeed = true;
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inJustDecodeBounds = true;
                ContentResolver contentResolver = context.getContentResolver();
                // The first descriptor feeds ExifInterface, whose stream reads from the file; a
                // second descriptor is opened so decoding starts from a fresh handle.
                fileDescriptor = contentResolver.openFileDescriptor(contentUri, "r");
                ExifInterface exif = new ExifInterface(new FileInputStream(fileDescriptor.getFileDescriptor()));
                fileDescriptor.close();
                fileDescriptor = contentResolver.openFileDescriptor(contentUri, "r");
                FileDescriptor descriptor = fileDescriptor.getFileDescriptor();
                // configureSampling clears inJustDecodeBounds, so this branch decodes pixels in
                // one pass and takes its size from EXIF tags rather than from a bounds-only
                // decode.
                int rotation = configureSampling(options, exif);
                newBitmap = orientAndFit(BitmapFactory.decodeFileDescriptor(descriptor, null, options), rotation);
            } catch (Exception ignored) {
            } finally {
                if (fileDescriptor != null) {
                    try { fileDescriptor.close(); } catch (Exception ignored) {}
                }
            }
            // Any failure leaves newBitmap null, so the old bitmap is still recycled and the field
            // becomes null instead of keeping a stale image.
            if (bitmap != null) {
                bitmap.recycle();
            }
            bitmap = newBitmap;
        } else {
            String pathOld = adRequest.url;
            String pathNew = adRequest.file;
            // The url field is used only when file is null; a null or empty result skips decoding
            // and keeps the current bitmap.
            String path = pathNew != null ? null : pathOld;
            if (path != null && !path.isEmpty()) {
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferQualityOverSpeed = true;
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    options.inJustDecodeBounds = true;
                    // A bounds-only decode fills outWidth and outHeight without allocating pixels.
                    BitmapFactory.decodeFile(path, options);
                    ExifInterface exif = new ExifInterface(path);
                    int rotation;
                    int exifOrientation = exif.getAttributeInt("Orientation", ExifInterface.ORIENTATION_NORMAL);
                    if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) rotation = 90;
                    else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) rotation = 180;
                    else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) rotation = 270;
                    else rotation = 0;
                    options.inJustDecodeBounds = false;
                    float imgWidth = options.outWidth * scaleX;
                    float imgHeight = options.outHeight * scaleY;
                    if (rotation == 90 || rotation == 270) {
                        float tmp = imgWidth;
                        imgWidth = imgHeight;
                        imgHeight = tmp;
                    }
                    // Subsamples only when the rotated, scaled image exceeds the view and the
                    // smaller overshoot is at least 2: 4000x3000 into 1000x1000 gives min(4, 3) =
                    // 3, and BitmapFactory then uses a power of two at or below that.
                    if (imgWidth > viewWidth || imgHeight > viewHeight) {
                        float s = Math.min(imgWidth / viewWidth, imgHeight / viewHeight);
                        if (s >= 2.0f) {
                            options.inSampleSize = (int) s;
                        }
                    }
                    newBitmap = orientAndFit(BitmapFactory.decodeFile(path, options), rotation);
                } catch (Exception ignored) {}
                if (bitmap != null) {
                    bitmap.recycle();
                }
                bitmap = newBitmap;
            }
        }
    }

    @Override
    public boolean allowsScale(boolean wasEnabled) {
        return wasEnabled;
    }

    /**
     * Rotates with filtering. Then, only when both scaled sides exceed the view, it shrinks by the
     * larger of the two ratios, so one side fits and the other still covers the view: 2000x1000
     * into 1000x800 gives max(0.5, 0.8) = 0.8. Each replaced bitmap is recycled. A null input
     * throws here, and resize's catch absorbs it.
     */
    public final Bitmap orientAndFit(Bitmap bitmap, int rotation) {
        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            bitmap.recycle();
            bitmap = newBitmap;
        }
        float scale = 1.0f;
        float curWidth = bitmap.getWidth() * scaleX;
        float curHeight = bitmap.getHeight() * scaleY;
        if (curWidth > viewWidth && curHeight > viewHeight) {
            scale = Math.max(viewWidth / curWidth, viewHeight / curHeight);
        }
        // Also runs when only the stored scaleX or scaleY differ from 1, applying them without
        // filtering.
        if (scale != 1.0f || scaleX != 1.0f || scaleY != 1.0f) {
            float scaleX = this.scaleX * scale;
            float scaleY = this.scaleY * scale;
            Matrix matrix = new Matrix();
            matrix.postScale(scaleX, scaleY);
            Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
            bitmap.recycle();
            bitmap = newBitmap;
        }
        return bitmap;
    }

    /**
     * Reads width and length from EXIF, defaulting to 320x180 when the tags are absent, and swaps
     * them for a 90 or 270 degree orientation. It then sets inSampleSize by the same rule as the
     * file-path branch and returns the rotation in degrees.
     */
    public final int configureSampling(BitmapFactory.Options options, ExifInterface exif) {
        int rotation = 0;
        options.inJustDecodeBounds = false;
        float imgWidth = exif.getAttributeInt("ImageWidth", 320) * scaleX;
        float imgHeight = exif.getAttributeInt("ImageLength", 180) * scaleY;
        int exifOrientation = exif.getAttributeInt("Orientation", ExifInterface.ORIENTATION_NORMAL);
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) rotation = 90;
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) rotation = 180;
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) rotation = 270;
        if (rotation == 90 || rotation == 270) {
            float tmp = imgWidth;
            imgWidth = imgHeight;
            imgHeight = tmp;
        }
        if (imgWidth > viewWidth || imgHeight > viewHeight) {
            float s = Math.min(imgWidth / viewWidth, imgHeight / viewHeight);
            if (s >= 2.0f) {
                options.inSampleSize = (int) s;
            }
        }
        return rotation;
    }

    @Override
    public void release() {
        handler.removeMessages(2020);
        super.release();
        handler = null;
        context = null;
    }
}
