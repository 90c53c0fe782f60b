/*
 * Stand-in for the device's media scanner, which can't be had under Robolectric: a shadow of
 * MediaScannerConnection's static scanFile, applied to every run through robolectric.properties.
 * Robolectric's own shadow only records the paths and never calls back.
 */
package com.fenbefen.selector.stubs;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

@Implements(MediaScannerConnection.class)
public class DeviceMediaScanner {

    /**
     * Answers each path on the main looper, as the scanner does once its scan ends: with a Uri for
     * the file, or null when there is no such file to scan.
     */
    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   final MediaScannerConnection.OnScanCompletedListener callback) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        for (final String path : paths) {
            File file = new File(path);
            final Uri scannedUri = file.isFile() ? Uri.fromFile(file) : null;
            if (callback != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onScanCompleted(path, scannedUri);
                    }
                });
            }
        }
    }
}
