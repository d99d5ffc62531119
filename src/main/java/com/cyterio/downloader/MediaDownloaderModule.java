/*
 * Downloads a queue of media URLs into a public pictures subfolder for a React Native caller, then
 * hands the result to Instagram. The JS side calls prepareDownload to fill the pending queue and
 * learns from an "init" event whether the folder is usable, then calls startDownload once per
 * file. Each call takes one item and runs a DownloadTask, whose completion emits "downloadFile"
 * or, after the last file is media-scanned, runs downloadComplete. The pending and done lists and
 * the cancel flag are shared between the bridge methods and the task callbacks, and progress goes
 * out as "downloadProgress" events.
 */
package com.cyterio.downloader;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class MediaDownloaderModule extends ReactContextBaseJavaModule {
    public final static String MODULE_NAME = "MediaDownloader";
    private static final String INSTAGRAM_APP_ID = "com.instagram.android";

    /**
     * Values for downloadType; FEED and STORY only take effect when exactly one file was saved,
     * otherwise downloadComplete just launches the Instagram app.
     */
    public static final int DOWNLOAD_OPEN_APP = 1;
    public static final int DOWNLOAD_OPEN_FEED = 2;
    public static final int DOWNLOAD_OPEN_STORY = 3;

    /**
     * Set by cancelDownload and read by the task between chunks and again after it finishes;
     * downloadCancelled resets it to false, so one cancel is consumed once.
     */
    private final AtomicBoolean isCancelled = new AtomicBoolean(false);
    private @Nullable
    File target;

    /**
     * Before download, type is the caller's type and address the URL; once saved, type is the MIME
     * guessed from the URL and address the absolute local path.
     */
    private static class Item {
        final String type;
        final String address;

        Item(String type, String address) {
            this.type = type;
            this.address = address;
        }

        @Override
        public String toString() {
            return "Item{" +
                    "type='" + type + '\'' +
                    ", address='" + address + '\'' +
                    '}';
        }
    }

    /**
     * URLs still to fetch, in order; startDownload takes from the front.
     */
    private @NonNull
    final List<Item> pending = new ArrayList<>();
    /**
     * Files saved in this batch, read by downloadComplete for sharing and by downloadCancelled for
     * deleting.
     */
    private @NonNull
    final List<Item> done = new ArrayList<>();

    /**
     * Not reset by the one-argument prepareDownload, so it keeps the last value passed to the
     * two-argument form.
     */
    private int downloadType = DOWNLOAD_OPEN_APP;

    public MediaDownloaderModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    @ReactMethod
    public void prepareDownload(ReadableArray data) {
        // A new batch drops any leftover queue and the record of saved files; files already on
        // disk stay.
        pending.clear();
        done.clear();
        for (int i = 0; i < data.size(); i++) {
            ReadableMap map = data.getMap(i);
            pending.add(new Item(map.getString("type"), map.getString("url")));
        }
        boolean hasPermission = ContextCompat.checkSelfPermission(getReactApplicationContext().getBaseContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        Log.d("TAG", "Prepare: " + pending);
        boolean writable = false;
        File folder = downloadsFolder();
        // mkdirs creates the folder on first use; status ends true only if it now exists as a
        // directory and write permission is granted.
        if (folder.exists() || folder.mkdirs()) {
            if (folder.isDirectory()) {
                writable = true;
            }
        }
        writable &= hasPermission;
        WritableMap result = Arguments.createMap();
        result.putBoolean("status", writable);
        // The result reaches JS through the init event rather than a return value.
        emitEvent("init", result);
    }

    @ReactMethod
    public void prepareDownload(ReadableArray data, int downloadType) {
        this.downloadType = downloadType;
        prepareDownload(data);
    }

    @ReactMethod
    public void startDownload() {
        // A cancel that arrived between files is handled here: saved files are deleted and both
        // lists cleared instead of starting the next download.
        if (isCancelled.get()) {
            downloadCancelled();
            return;
        }
        // An empty queue, whether from the start or after the last file, ends the batch.
        if (pending.isEmpty()) {
            downloadComplete();
            return;
        }

        Item nextItem = pending.get(0);
        Log.d("TAG", "Start: " + nextItem);
        // Removing the item before the task runs lets onPostExecute see an empty queue when this
        // was the last item.
        pending.remove(nextItem);

        // One item per call; the JS side must call startDownload again for the next file.
        new DownloadTask().execute(nextItem);
    }

    @ReactMethod
    public void cancelDownload() {
        isCancelled.set(true);
    }

    /**
     * Emits downloadCompleted, then, only if something was saved, opens Instagram: one file in
     * STORY mode goes to the story-share intent, one file in FEED mode to the share handler,
     * anything else to the app's launch intent.
     */
    private void downloadComplete() {
        Log.d("TAG", "Download completed: " + done);
        WritableMap result = Arguments.createMap();
        emitEvent("downloadCompleted", result);

        if (!done.isEmpty()) {
            // From Android R on, only the event is sent and nothing is opened.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return;
            }

            if (done.size() == 1 && downloadType == DOWNLOAD_OPEN_STORY) {
                Item lastItem = done.get(done.size() - 1);
                Context context = getReactApplicationContext();
                // The content URI comes from a FileProvider registered under this authority;
                // getUriForFile throws IllegalArgumentException if the path is outside its
                // configured roots.
                String authority = context.getPackageName() + ".instagramshare";
                Uri uri = FileProvider.getUriForFile(context, authority, new File(lastItem.address));

                Intent intent = new Intent("com.instagram.share.ADD_TO_STORY");
                intent.setDataAndType(uri, lastItem.type);
                // The read grant lets the receiver open the content URI; NEW_TASK is needed
                // because the start comes from an application context, not an activity.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // resolveActivity confirms a handler exists before startActivity, which would
                // otherwise throw ActivityNotFoundException.
                if (context.getPackageManager().resolveActivity(intent, 0) != null) {
                    context.startActivity(intent);
                } else {
                    Toast.makeText(getReactApplicationContext(), "Instagram not found", Toast.LENGTH_LONG).show();
                }
            } else if (done.size() == 1 && downloadType == DOWNLOAD_OPEN_FEED) {
                Item lastItem = done.get(done.size() - 1);
                Context context = getReactApplicationContext();
                String authority = context.getPackageName() + ".instagramshare";
                Uri uri = FileProvider.getUriForFile(context, authority, new File(lastItem.address));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType(lastItem.type);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Targets one explicit activity; if it does not resolve, the branch below lets the
                // package choose its own send handler.
                intent.setClassName(INSTAGRAM_APP_ID, "com.instagram.share.handleractivity.ShareHandlerActivity");

                if (context.getPackageManager().resolveActivity(intent, 0) != null) {
                    context.startActivity(intent);
                } else {
                    // Fall back to any send activity of the Instagram package
                    Intent send = new Intent(Intent.ACTION_SEND);
                    send.setType(lastItem.type);
                    send.putExtra(Intent.EXTRA_STREAM, uri);
                    send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    send.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    send.setPackage(INSTAGRAM_APP_ID);
                    if (context.getPackageManager().resolveActivity(send, 0) != null) {
                        context.startActivity(send);
                    } else {
                        Toast.makeText(getReactApplicationContext(), "Instagram not found on device", Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                PackageManager manager = getReactApplicationContext().getPackageManager();
                // Null when the package is not installed or has no launcher activity.
                Intent i = manager.getLaunchIntentForPackage(INSTAGRAM_APP_ID);
                if (i == null) {
                    Toast.makeText(getReactApplicationContext(), "Instagram not found", Toast.LENGTH_LONG).show();
                } else {
                    getReactApplicationContext().getBaseContext().startActivity(i);
                }
            }
        }
    }

    /**
     * Resets the flag first so a later batch can run, then deletes every file already saved in
     * this batch and empties both lists; no event is sent.
     */
    private void downloadCancelled() {
        isCancelled.set(false);
        for (Item i : done) {
            new File(i.address).delete();
        }
        pending.clear();
        done.clear();
    }

    /**
     * Sends to JS listeners on the device event emitter; the map may be empty, as for
     * downloadCompleted.
     */
    private void emitEvent(String event, WritableMap map) {
        getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(event, map);
    }

    private File downloadsFolder() {
        // Pictures/AppMedia in shared external storage, used both by prepareDownload's check and
        // by each task's output file.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "AppMedia");
    }

    /**
     * Fetches one Item over HTTP on a background thread, reports progress as fractions from 0 to
     * 1, and returns the saved Item or null on failure or cancel.
     */
    private class DownloadTask extends AsyncTask<Item, Double, Item> {
        @Override
        protected Item doInBackground(Item... items) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            File file = null;
            Item target = items[0];
            Log.d("TAG", "Do in background: " + target);
            String extension = MimeTypeMap.getFileExtensionFromUrl(target.address);
            String mime;
            if (TextUtils.isEmpty(extension)) {
                mime = "image/*";
            } else {
                mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            }
            try {
                URL url = new URL(target.address);
                String name = URLUtil.guessFileName(url.toString(), null, null);
                if (name == null) {
                    return null;
                }
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // Any status other than 200 fails before a file is created.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                // Content length is -1 when the server sends none. It is clamped to 0, and progress
                // then stays 0.
                double total = Math.max(connection.getContentLength(), 0);
                double lastProgress = 0;
                publishProgress(lastProgress);
                input = connection.getInputStream();
                // The millisecond prefix keeps repeated downloads of the same name apart, as in
                // <millis>_photo.jpg.
                file = new File(downloadsFolder(), System.currentTimeMillis() + "_" + name);
                output = new FileOutputStream(file);

                byte data[] = new byte[4096];
                long count = 0;
                int read;
                // Reads 4096-byte chunks and checks the cancel flag before writing each one.
                while ((read = input.read(data)) != -1) {
                    if (isCancelled.get()) {
                        // Not yet in done, so the partly written file is deleted here.
                        file.delete();
                        return null;
                    }
                    count += read;
                    double progress = total > 0 ? count / total : 0;
                    // Progress is sent only after it moves more than 0.01: for a 1,000,000-byte
                    // file that is every third chunk (12,288 bytes), about 81 events.
                    if (Math.abs(progress - lastProgress) > 0.01) {
                        lastProgress = progress;
                        publishProgress(progress);
                    }
                    output.write(data, 0, read);
                }
                // Added to done on the background thread before onPostExecute, so a cancel seen
                // there deletes this file too.
                Item saved = new Item(mime, file.getAbsolutePath());
                done.add(saved);
                return saved;
            } catch (Exception e) {
                Log.d("TAG", "Cannot download", e);
                if (file != null) {
                    file.delete();
                }
                return null;
            } finally {
                // Streams are closed before the connection is released, and a close failure is
                // ignored so disconnect still runs.
                try {
                    if (output != null) {
                        output.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException ignored) {
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(Item item) {
            Log.d("TAG", "Post download: " + item);
            // A cancel during or after the fetch is cleaned up here, and no downloadFile event is
            // sent for it.
            if (isCancelled.get()) {
                downloadCancelled();
            } else if (item == null) {
                // On failure the batch pauses with status false; a later startDownload continues
                // with the next pending item.
                WritableMap status = Arguments.createMap();
                status.putBoolean("status", false);
                emitEvent("downloadFile", status);
            } else {
                // The file is scanned so it shows up in the media store before success is
                // reported; the scan callback may not run on the main thread, so downloadComplete,
                // which starts activities and shows toasts, is posted to it.
                MediaScannerConnection.scanFile(getReactApplicationContext(),
                        new String[]{item.address}, new String[]{item.type}, (path, uri) -> {
                            // After the last file, downloadComplete replaces the downloadFile true
                            // event.
                            if (pending.isEmpty()) {
                                new Handler(Looper.getMainLooper()).post(MediaDownloaderModule.this::downloadComplete);
                            } else {
                                WritableMap status = Arguments.createMap();
                                status.putBoolean("status", true);
                                emitEvent("downloadFile", status);
                            }
                        });
            }
        }

        @Override
        protected void onProgressUpdate(Double... progress) {
            WritableMap result = Arguments.createMap();
            // Only the newest of the batched values is sent, under the key additionalData.
            result.putDouble("additionalData", progress[progress.length - 1]);
            emitEvent("downloadProgress", result);
        }
    }
}
