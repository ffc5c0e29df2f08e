package com.raltenia.utils;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * File cache: the object cached under a key is serialized to {@link Constants#DATA_PATH} + key;
 * the opening ad image is kept in {@link Constants#AD_PATH}.
 */
public class IOUtil {

    /** The object cached under key, or null when there is none or it can't be read. */
    public static Object readObjectFromCache(String key) {
        File file = new File(Constants.DATA_PATH + key);
        if (!file.isFile()) {
            return null;
        }
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(file));
            return in.readObject();
        } catch (Exception e) {
            return null;
        } finally {
            close(in);
        }
    }

    /** Like {@link #readObjectFromCache(String)}, null also when the object is not a cls. */
    public static <T> T readObjectFromCache(String key, Class<T> cls) {
        Object obj = readObjectFromCache(key);
        return cls.isInstance(obj) ? cls.cast(obj) : null;
    }

    public static void saveObject2Cache(Object obj, String key) {
        File file = new File(Constants.DATA_PATH + key);
        file.getParentFile().mkdirs();
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(new FileOutputStream(file));
            out.writeObject(obj);
        } catch (IOException e) {
            LogCat.i("saveObject2Cache " + key + ": " + e);
            file.delete();
        } finally {
            close(out);
        }
    }

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }

    /** Makes the ad folder; true when it exists afterwards. */
    public static boolean createAdPath() {
        File dir = new File(Constants.AD_PATH);
        return dir.isDirectory() || dir.mkdirs();
    }

    public static boolean fileISExists(String path) {
        return new File(path).exists();
    }

    public static void saveImage2AdPath(Bitmap bitmap, String name) throws IOException {
        FileOutputStream out = new FileOutputStream(Constants.AD_PATH + name);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }
}
