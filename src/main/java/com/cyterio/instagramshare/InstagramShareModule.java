/*
 * Exposes to React Native two calls that download images and pass them to the Instagram app, one
 * taking a single URL and one taking a list. Each call reads the current activity and posts a
 * runnable to that activity's main looper, where the ShareDialog is built and shown. The one
 * activeDialog field is shared by both calls and by onHostPause. A new call cancels whatever
 * dialog is still active, and pausing the host cancels it and clears the field, so at most one
 * download is driven from here at a time.
 */
package com.cyterio.instagramshare;

import android.content.Context;
import android.os.Handler;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;

import java.util.ArrayList;
import java.util.List;

public class InstagramShareModule extends ReactContextBaseJavaModule implements LifecycleEventListener {

    /**
     * Package name that ShareDialog checks for installation, launches, and uses as a prefix to
     * pick the share target.
     */
    private final static String INSTAGRAM_APP_ID = "com.instagram.android";

    /**
     * The dialog whose download is in flight. It is replaced on each call and set to null only by
     * onHostPause.
     */
    private ShareDialog activeDialog = null;

    public InstagramShareModule(ReactApplicationContext reactContext) {
        super(reactContext);
        reactContext.addLifecycleEventListener(this);
    }

    @Override
    public void onHostResume() {

    }

    @Override
    public void onHostPause() {
        // Leaving the app stops the running download and closes its progress dialog. Clearing the
        // field keeps the next call from cancelling an already finished dialog.
        if (activeDialog != null) {
            activeDialog.cancel();
            activeDialog = null;
        }
    }

    @Override
    public void onHostDestroy() {}

    @Override
    public String getName() {
        // Name under which the JavaScript side finds this module.
        return "InstagramShare";
    }

    @ReactMethod
    public void openSelectDialog(final String imgUrl) {
        final Context activity = getReactApplicationContext().getCurrentActivity();
        // With no foreground activity the call returns silently and nothing is queued.
        if(activity == null) return;

        Handler mainHandler = new Handler(activity.getMainLooper());

        // The activity is looked up again when the runnable runs, because it can change between
        // the call and the post.
        Runnable myRunnable = () -> {
            // Cancelling first stops the previous download before its dialog reference is
            // overwritten below.
            if (activeDialog != null) {
                activeDialog.cancel();
            }

            activeDialog = new ShareDialog(getReactApplicationContext().getCurrentActivity(), imgUrl, INSTAGRAM_APP_ID);
            activeDialog.show();
        };
        mainHandler.post(myRunnable);
    }

    @ReactMethod
    public void openMultiImageDialog(final ReadableArray urls) {
        final Context activity = getReactApplicationContext().getCurrentActivity();
        if(activity == null) return;
        Handler mainHandler = new Handler(activity.getMainLooper());

        Runnable myRunnable = () -> {
            if (activeDialog != null) {
                activeDialog.cancel();
            }

            List<String> list = new ArrayList<>();

            // Entries whose getString throws are skipped, so a list like ["a.jpg", 5, "b.png"]
            // yields two URLs.
            for(int i = 0; i < urls.size(); i++) {
                try {
                    list.add(urls.getString(i));
                } catch (Exception e) {
                    continue;
                }
            }

            // An empty list opens nothing. The previous dialog has already been cancelled above,
            // so even an all-invalid list stops it.
            if(list.isEmpty()) return;

            activeDialog = new ShareDialog(getReactApplicationContext().getCurrentActivity(), list, INSTAGRAM_APP_ID);
            activeDialog.show();
        };
        mainHandler.post(myRunnable);

    }
}
