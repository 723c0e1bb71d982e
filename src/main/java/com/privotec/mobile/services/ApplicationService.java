/*
 * Wraps one Context and hands out its directories, falling back from external to internal storage
 * when the external location is unavailable.
 */
package com.privotec.mobile.services;

import android.content.Context;

import com.google.inject.Singleton;

import java.io.File;

@Singleton
public class ApplicationService {
    private final Context context;

    public ApplicationService(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public File getFilesDir() {
        return getContext().getFilesDir();
    }

    public File getPrivateDir(String dirName) {
        return getContext().getDir(dirName, Context.MODE_PRIVATE);
    }

    public File getExternalFilesDir() {
        // getExternalFilesDir returns null when shared storage is not available, so the internal
        // files dir is used instead.
        File dir = getContext().getExternalFilesDir(null);
        if (dir == null) {
            dir = getFilesDir();
        }
        return dir;
    }

    public File getCacheDir() {
        // Same fallback for the cache: external first, else the internal cache dir.
        File cacheDir = getContext().getExternalCacheDir();
        if (cacheDir == null) {
            cacheDir = getContext().getCacheDir();
        }
        return cacheDir;
    }

    public String getCacheDirPath() {
        File cacheDir = getCacheDir();
        return cacheDir.getAbsolutePath();
    }
}
