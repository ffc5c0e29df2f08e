package com.raltenia.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImagetUtils {
    private static final int MAX_SIDE = 1280;
    private static final int QUALITY = 80;

    /**
     * Decodes srcPath scaled down by powers of two until its long side is at most 1280 px and
     * writes it as a JPEG into a new file in dir. Returns the new path, or null on failure.
     */
    public static String bitmapCompress(String dir, String srcPath) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcPath, opts);
        int longSide = Math.max(opts.outWidth, opts.outHeight);
        if (longSide <= 0) {
            return null;
        }
        int sample = 1;
        while (longSide / sample > MAX_SIDE) {
            sample *= 2;
        }
        opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(srcPath, opts);
        if (bitmap == null) {
            return null;
        }
        File out = new File(dir, "img_" + System.currentTimeMillis() + ".jpg");
        out.getParentFile().mkdirs();
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(out);
            bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, os);
            return out.getAbsolutePath();
        } catch (IOException e) {
            LogCat.i("bitmapCompress " + e);
            return null;
        } finally {
            bitmap.recycle();
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
