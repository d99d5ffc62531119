// Stand-in for the device's media scanner: Robolectric's own shadow records the paths but never
// calls the listener, while a device calls it once for each path it scanned, on a background thread.
package com.cyterio;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

@Implements(MediaScannerConnection.class)
public class ShadowDeviceMediaScanner {
    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        new Thread(() -> {
            for (String path : paths) {
                if (callback != null) callback.onScanCompleted(path, Uri.fromFile(new File(path)));
            }
        }).start();
    }
}
