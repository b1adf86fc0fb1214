package com.gardafen.members.sdk.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.widget.ImageView;

import java.io.IOException;

/**
 * Bitmap helpers.
 */
public final class Graphics {

    /**
     * Returns true when the device supports OpenGL ES 2.0 or later.
     */
    public static boolean detectGLES20(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        return info != null && info.reqGlEsVersion >= 0x20000;
    }

    /**
     * Scales template to width x height and turns it into an alpha mask: each pixel becomes black
     * with an alpha of the template pixel's luminance times its own alpha. An opaque white pixel is
     * fully kept, black or transparent is cut away. Returns a new bitmap, or template itself when
     * it is null or the size is not positive.
     */
    public static Bitmap convertToAlphaMask(Bitmap template, int width, int height) {
        if (template == null || width <= 0 || height <= 0) {
            return template;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(template, width, height, true);
        int[] pixels = new int[width * height];
        scaled.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            // Rec. 601 luma, 0 to 255.
            int luminance = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
            int alpha = luminance * Color.alpha(p) / 255;
            pixels[i] = Color.argb(alpha, 0, 0, 0);
        }
        Bitmap mask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mask.setPixels(pixels, 0, width, 0, 0, width, height);
        if (scaled != template) {
            scaled.recycle();
        }
        return mask;
    }

    /**
     * Decodes the image file at path, subsampled to about width pixels wide, turns it upright as
     * its EXIF orientation says, and shows it in imageView. Returns false, leaving the view as it
     * was, when width is not positive or the file cannot be decoded. For example, a 4000 px photo
     * for a 500 px view is decoded at 1/8, 500 px.
     */
    public static boolean setImageWithOrientation(int width, String path, ImageView imageView) {
        if (width <= 0 || path == null || imageView == null) {
            return false;
        }

        int rotation = getExifRotation(path);

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return false;
        }
        // The side that ends up horizontal after the rotation is compared with width.
        int horizontalSide = (rotation == 90 || rotation == 270) ? bounds.outHeight : bounds.outWidth;
        int sampleSize = 1;
        while (horizontalSide / (sampleSize * 2) >= width) {
            sampleSize *= 2;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return false;
        }

        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            if (rotated != bitmap) {
                bitmap.recycle();
            }
            bitmap = rotated;
        }

        imageView.setImageBitmap(bitmap);
        return true;
    }

    /**
     * The clockwise rotation in degrees that the EXIF orientation of the file asks for; 0 when the
     * file has none or cannot be read.
     */
    private static int getExifRotation(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90: return 90;
                case ExifInterface.ORIENTATION_ROTATE_180: return 180;
                case ExifInterface.ORIENTATION_ROTATE_270: return 270;
                default: return 0;
            }
        } catch (IOException e) {
            Logger.TDLogE(Graphics.class, "error reading EXIF orientation: " + e.getMessage());
            return 0;
        }
    }
}
