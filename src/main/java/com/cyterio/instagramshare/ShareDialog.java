/*
 * Downloads one or more image URLs into a Kontentino folder under the public Pictures directory,
 * then hands the result to the target app. show first checks that the app is installed and shows
 * an alert if it is not. Otherwise it starts DownloadTask, an AsyncTask that shows a progress
 * dialog and holds a partial wake lock while doInBackground fetches the URLs one after another.
 * onProgressUpdate reads a marker value, then a content length, then byte counts, and uses them to
 * drive the dialog. When the task ends, onPostExecute asks the media scanner to index the files
 * and acts in the callback for the last path: it shows the error, shares a single file through a
 * content URI, or launches the app for several files. cancel stops the task, after which
 * onCancelled deletes every file the task created.
 */
package com.cyterio.instagramshare;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.cyterio.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

class ShareDialog {
    private static final String TAG = "ShareDialog";

    private final Activity context;
    private final List<String> urls;
    private final String appID;
    private final String mimeType;
    /**
     * Set only by show, so cancel before show does nothing.
     */
    private DownloadTask task;

    ShareDialog(Activity context, String url, String appID) {
       this.context = context;
       this.urls = new ArrayList<>();
       this.urls.add(url);
       this.appID = appID;
       String extension = MimeTypeMap.getFileExtensionFromUrl(url);

       if(!TextUtils.isEmpty(extension)){
           this.mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
       }else{
           //If no extension found make it do a generic image mimetype.
           this.mimeType = "image/*";
       }
    }

    ShareDialog(Activity context, List<String> urls, String appID) {
        this.context = context;
        // The caller's list is stored as given. It must hold at least one entry, because the next
        // line reads index 0.
        this.urls = urls;
        this.appID = appID;
        String extension = MimeTypeMap.getFileExtensionFromUrl(urls.get(0));

        if(!TextUtils.isEmpty(extension)){
            this.mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }else{
            //If no extension found make it do a generic image mimetype.
            this.mimeType = "image/*";
        }
    }

    void show() {
        // When the package lookup fails or no launch intent exists, the alert is shown and no
        // download starts.
        if (getAppIntent() == null) {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.instagram_missing)
                    .setCancelable(true)
                    .setNegativeButton(R.string.cancel, (dialog, id) -> dialog.cancel())
                    .show();
        } else {
            task = new DownloadTask(context, this.appID, this.mimeType);
            String[] allUrls = new String[urls.size()];
            // The list is copied into an array because AsyncTask.execute takes varargs.
            for(int i = 0; i < urls.size(); i++) allUrls[i] = urls.get(i);

            task.execute(allUrls);
        }
    }

    /**
     * The progress dialog is dismissed here at once rather than waiting for doInBackground to
     * return and onCancelled to run.
     */
    void cancel() {
        if (task != null) {
            task.cancel(true);
            if (task.progress != null) {
                task.progress.dismiss();
            }
        }
    }

    private Intent getAppIntent() {
        Intent intent;
        try {
            PackageManager pm = context.getPackageManager();
            // getPackageInfo throws NameNotFoundException for a missing package, which turns into
            // a null intent. An installed app without a launch activity also yields null from the
            // next line.
            pm.getPackageInfo(appID, PackageManager.GET_ACTIVITIES);
            intent = pm.getLaunchIntentForPackage(appID);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "App not installed");
            intent = null;
        }

        return intent;
    }

    private static class DownloadTask extends AsyncTask<String, Integer, String> {

        private final Context context;
        private final String appID;
        private final String mimeType;
        private PowerManager.WakeLock wakeLock = null;
        /**
         * Package-private so ShareDialog.cancel can dismiss it.
         */
        ProgressDialog progress = null;
        /**
         * Every file created is added here before it is written, so partial files are included
         * too. onPostExecute and onCancelled both use this list.
         */
        private List<File> outFiles = new ArrayList<>();
        /**
         * The 1-based number of the file being downloaded, advanced by each -2 marker.
         */
        private int currentFile = 0;

        /**
         * max stays null until the first progress value after a marker, which is the content
         * length. divide is the scale applied to that length and to every later byte count.
         */
        private Integer max = null;
        private Integer divide = 1;

        DownloadTask(Context context, String appID, String mimeType) {
            this.context = context;
            this.appID = appID;
            this.mimeType = mimeType;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress = new ProgressDialog(context);
            progress.setTitle(R.string.downloading_file);
            progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // The bar stays indeterminate until a content length arrives.
            progress.setIndeterminate(true);
            progress.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), (dialog, which) -> dialog.cancel());
            // The Cancel button or the back key cancels the dialog, which cancels the task.
            // AsyncTask then calls onCancelled instead of onPostExecute.
            progress.setOnCancelListener(dialog -> DownloadTask.this.cancel(true));
            progress.show();
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // The wake lock keeps the CPU running during the download. It is released in
            // onPostExecute or in onCancelled, and only one of the two runs.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            wakeLock.acquire();
        }

        @Override
        protected String doInBackground(String... urls) {
            // Without the permission the task returns before creating any file.
            int result = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (result != PackageManager.PERMISSION_GRANTED) {
                return "You have to allow access to the external storage.";
            }

            // Files are fetched in order. The first failure returns its message, and files already
            // downloaded stay in outFiles.
            for(int p = 0; p < urls.length; p++) {
                String url = urls[p];
                // The -2 marker tells onProgressUpdate that a new file starts, so it resets its
                // scaling.
                publishProgress(-2);

                HttpURLConnection connection = null;
                InputStream input = null;
                OutputStream output = null;
                String error = null;
                try {
                    URL u = new URL(url);

                    String filename = URLUtil.guessFileName(u.toString(), null, null);
                    if(filename == null){
                        return "URL does not correspond to a valid file";
                    }
                    connection = (HttpURLConnection) u.openConnection();
                    connection.connect();
                    // Any status other than 200 ends the whole batch with this message.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        return "Server returned HTTP " + connection.getResponseCode()
                                + " " + connection.getResponseMessage();
                    }
                    // getContentLength returns -1 when the length is unknown. That value is still
                    // published and sets max.
                    int fileLength = connection.getContentLength();
                    publishProgress(fileLength);
                    input = connection.getInputStream();
                    File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Kontentino");
                    if (dir.exists() || dir.mkdirs()) {
                        // The millisecond prefix, as in "<millis>_photo.jpg", keeps repeated
                        // downloads of the same name from overwriting each other.
                        File out = new File(dir, System.currentTimeMillis() + "_" + filename);
                        outFiles.add(out);
                        output = new FileOutputStream(out);
                        Log.d(TAG, "Starting download of " + u + " into " + out);
                        byte[] data = new byte[4096];
                        long total = 0;
                        int count;
                        while ((count = input.read(data)) != -1) {
                            // Returning null after cancellation leads to onCancelled, which
                            // deletes the partial file.
                            if (isCancelled()) {
                                input.close();
                                return null;
                            }
                            total += count;
                            // publishing the progress....
                            publishProgress((int) total);
                            output.write(data, 0, count);
                        }
                    } else {
                        // Thrown into the catch below, where it becomes the returned error text.
                        throw new IllegalStateException("Something went horribly wrong. Your pictures directory is not writeable.");
                    }
                } catch (Exception e) {
                    // The error text is the exception's class name plus its message, for example
                    // "UnknownHostException: host".
                    error = e.getClass().getSimpleName() + (e.getMessage() != null ? ": " + e.getMessage() : "");
                } finally {
                    // The finally block also runs on the early returns inside try, so streams and
                    // the connection are released on every path.
                    try {
                        if (output != null)
                            output.close();
                        if (input != null)
                            input.close();
                    } catch (IOException ignored) {
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                if (error != null) {
                    return error;
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer...progresses ) {
            super.onProgressUpdate(progresses);

            if(progresses.length == 0) return;
            // Each publishProgress call here sends one value, but the loop handles an array of any
            // length.
            for(int progress: progresses){
                if (progress == -2) {
                    // marks the next file!
                    this.max = null;
                    this.divide = 1;
                    currentFile++;
                    this.progress.setTitle("Downloading file #" + currentFile);
                    Log.d(TAG, "Started downloading " + currentFile);
                } else if (this.max == null) {
                    this.max = progress;
                    // An unknown length keeps the bar indeterminate. Later values then go to the
                    // else branch with divide still 1.
                    if (this.max == -1) {
                        this.progress.setIndeterminate(true);
                    } else {
                        this.progress.setIndeterminate(false);
                        // scale the size down so the progress maximum stays at or below 1000
                        while ((this.max / this.divide) > 1000) {
                            this.divide *= 10;
                        }
                        this.max /= this.divide;
                        this.progress.setMax(this.max);
                    }
                } else {
                    // The last value in the batch is used, which for a single-value call is the
                    // same value.
                    progress = progresses[progresses.length - 1];
                    this.progress.setProgress(progress / this.divide);
                }
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.d(TAG, "Download finished with result " + result);
            wakeLock.release();
            progress.dismiss();
            progress = null;
            wakeLock = null;

            // When no file was created, this fixed text replaces whatever result doInBackground
            // returned.
            if(outFiles.isEmpty()) {
                result = "Unexpected download error. Result does not exist.";
            }

            // These are parallel arrays for the scanner, with the one shared mimeType repeated for
            // every path.
            final String[] paths = new String[outFiles.size()];
            final String[] mimeTypes = new String[paths.length];
            for(int i = 0; i < outFiles.size(); i++) {
                paths[i] = outFiles.get(i).getAbsolutePath();
                mimeTypes[i] = mimeType;
            }

            final String finalResult = result;

            // With no path to scan the scanner never calls back, so the error is shown here.
            if(paths.length == 0) {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.download_error)
                        .setMessage(finalResult)
                        .setCancelable(true)
                        .setPositiveButton(R.string.ok, (dialog, id) -> dialog.dismiss())
                        .show();
                return;
            }

            // retrigger media scanner on file...
            MediaScannerConnection.scanFile(context, paths, mimeTypes, new MediaScannerConnection.OnScanCompletedListener() {

                @Override
                public void onScanCompleted(String path, Uri uri) {
                    // Only the callback for the last path acts, so the error or the share happens
                    // once.
                    String compare = paths[paths.length - 1];
                    if(path.equals(compare)) {
                        if(Looper.myLooper() != Looper.getMainLooper()) {
                            // A device calls back on a background thread; the alert, toast and
                            // activities need the main thread.
                            new Handler(Looper.getMainLooper()).post(() -> onScanCompleted(path, uri));
                            return;
                        }
                        // A non-null result here means an error after at least one file was
                        // created. Those files are still scanned and kept.
                        if (finalResult != null) {
                            new AlertDialog.Builder(context)
                                    .setTitle(R.string.download_error)
                                    .setMessage(finalResult)
                                    .setCancelable(true)
                                    .setPositiveButton(R.string.ok, (dialog, id) -> dialog.dismiss())
                                    .show();
                        } else {

                            // A single file goes out as ACTION_SEND with a content URI. Its
                            // authority, the package name plus ".instagramshare", must match a
                            // FileProvider authority declared for the app, or getUriForFile
                            // throws.
                            if(outFiles.size() == 1) {
                                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType(mimeType);
                                // A file:// uri throws on API 24 and up, so the file goes through
                                // InstagramFileProvider.
                                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getPackageName() + ".instagramshare", outFiles.get(0)));
                                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                boolean instagramFound = false;
                                for (ResolveInfo info : context.getPackageManager().queryIntentActivities(shareIntent, 0)) {
                                    // The first activity whose lowercased package name starts with
                                    // appID is chosen, and setPackage pins the intent to it. If
                                    // none matches, the user picks a target from a chooser.
                                    if (info.activityInfo.packageName.toLowerCase().startsWith(appID)) {
                                        shareIntent.setPackage(info.activityInfo.packageName);
                                        instagramFound = true;
                                        break;
                                    }
                                }
                                if (!instagramFound) {
                                    Intent chooser = Intent.createChooser(shareIntent, "Share to");
                                    context.startActivity(chooser);
                                } else context.startActivity(shareIntent);
                            } else {
                                // Launch the target app directly
                                Intent resultIntent = context.getPackageManager().getLaunchIntentForPackage(appID);
                                if(resultIntent == null) {
                                    Toast.makeText(context, "Instagram not found", Toast.LENGTH_LONG).show();
                                } else context.startActivity(resultIntent);


                            }
                        }
                    }
                }
            });
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Log.d(TAG, "Download cancelled");
            // The wake lock is released here because onPostExecute never runs after a cancel.
            wakeLock.release();
            progress.dismiss();
            if(outFiles != null) {
                // Every file in outFiles is deleted, including ones already fully downloaded. The
                // log records whether each delete succeeded.
                for(File file: outFiles) {
                    Log.d(TAG, "Incomplete file deleted: " + file.delete());
                }
            }

        }
    }
}
