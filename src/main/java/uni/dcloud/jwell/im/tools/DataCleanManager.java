package uni.dcloud.jwell.im.tools;

import android.content.Context;

import java.io.File;

/**
 * Size and clearing of the app's cache folders (internal and external cache).
 */
public class DataCleanManager {

    /**
     * Bytes used by the files under both cache folders.
     */
    public static long getCacheSize(Context context) throws Exception {
        return folderSize(context.getCacheDir()) + folderSize(context.getExternalCacheDir());
    }

    /**
     * Deletes everything inside both cache folders; the folders themselves stay.
     */
    public static void clearAllCache(Context context) {
        deleteContents(context.getCacheDir());
        deleteContents(context.getExternalCacheDir());
    }

    private static long folderSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += folderSize(child);
            }
        }
        return size;
    }

    private static void deleteContents(File dir) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                deleteContents(child);
            }
            child.delete();
        }
    }
}
