/*
 * Reports how much disk space Glide's photo cache directory uses, as a short B/KB/MB label, and
 * clears both Glide caches. The size is a recursive sum of file lengths, read fresh on each call
 * rather than cached.
 */
package com.ixderex.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.Locale;

public class GlideCacheUtil {
    public String getCacheSize(Context context) {
        return formatSize(getFolderSize(Glide.getPhotoCacheDir(context)));
    }

    /** Clears the disk cache here (a worker thread) and the memory cache on the main thread. */
    public void clearImageAllCache(final Context context) {
        Glide.get(context).clearDiskCache();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Glide.get(context).clearMemory();
            }
        });
    }

    private long getFolderSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        // listFiles gives null when a directory cannot be listed, and such a directory then counts
        // as zero bytes.
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                size += getFolderSize(child);
            }
        }
        return size;
    }

    private String formatSize(long size) {
        // Example: 1023 stays "1023B", 1536 gives "1.5KB" and 3145728 gives "3.0MB"; Locale.US
        // keeps the decimal point a dot on every device.
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return String.format(Locale.US, "%.1fKB", size / 1024.0);
        }
        return String.format(Locale.US, "%.1fMB", size / (1024.0 * 1024.0));
    }
}
