package com.cyterio;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.StrictMode;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import com.cyterio.downloader.MediaDownloaderModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * Does React Native's part (the context, the modules from AppPackage, the JS side that records
 * every event as "name data") and the device's part (storage, permission, Instagram).
 */
public class TestHost {
    public static final String INSTAGRAM = "com.instagram.android";
    public static final String SHARE_HANDLER = "com.instagram.share.handleractivity.ShareHandlerActivity";

    public final Application app = RuntimeEnvironment.getApplication();
    public final List<String> events = new CopyOnWriteArrayList<>();
    public final ReactApplicationContext context;
    private final List<NativeModule> modules;
    private static Path storage;
    private int cursor;

    public TestHost() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // One root for all tests, emptied for each, as FileProvider caches the root it first saw.
        if (storage == null) storage = Files.createTempDirectory("storage");
        try (Stream<Path> old = Files.walk(storage)) {
            old.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(storage)).forEach(p -> p.toFile().delete());
        }
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        // As on a device for an app that targets API 24 or higher, a file:// uri handed to another app throws.
        ReflectionHelpers.callStaticMethod(StrictMode.class, "enableDeathOnFileUriExposure");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        context = new ReactApplicationContext(app, (name, data) -> events.add(name + " " + data));
        modules = new AppPackage().createNativeModules(context);
        context.onHostResume(activity);
    }

    @SuppressWarnings("unchecked")
    public <T extends NativeModule> T module(String name) {
        return (T) modules.stream().filter(m -> m.getName().equals(name)).findFirst().get();
    }

    /** Installs Instagram with a launcher and, unless null, a send activity and a story activity. */
    public void installInstagram(String sendActivity) {
        PackageInfo info = new PackageInfo();
        info.packageName = INSTAGRAM;
        shadowOf(app.getPackageManager()).installPackage(info);
        addActivity("com.instagram.mainactivity.LauncherActivity", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        if (sendActivity != null) {
            addActivity(sendActivity, Intent.ACTION_SEND, Intent.CATEGORY_DEFAULT);
            addActivity("com.instagram.share.StoryActivity", "com.instagram.share.ADD_TO_STORY", Intent.CATEGORY_DEFAULT);
        }
    }

    private void addActivity(String name, String action, String category) {
        ComponentName component = new ComponentName(INSTAGRAM, name);
        IntentFilter filter = action.equals(Intent.ACTION_MAIN) ? new IntentFilter(action) : IntentFilter.create(action, "image/*");
        filter.addCategory(category);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    public File[] files(String folder) {
        File[] files = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folder).listFiles();
        return files == null ? new File[0] : files;
    }

    /** Runs the main looper, as a device does, until done holds. */
    public void await(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no " + what + " in " + events);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the next event that has one of the names, skipping others, and returns it. */
    public String next(String... names) {
        String[] found = new String[1];
        await(String.join(" or ", names), () -> {
            while (found[0] == null && cursor < events.size()) {
                String event = events.get(cursor++);
                for (String name : names) if (event.startsWith(name + " ")) found[0] = event;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Plays JS: startDownload, and again after each downloadFile event, until downloadCompleted. */
    public void downloadAll(MediaDownloaderModule downloader) {
        downloader.startDownload();
        while (next("downloadFile", "downloadCompleted").startsWith("downloadFile")) downloader.startDownload();
    }

    /** The title of a dialog, and its message when it shows one. */
    public static String describe(Dialog dialog) {
        if (dialog instanceof android.app.AlertDialog) return "" + shadowOf((android.app.AlertDialog) dialog).getTitle();
        TextView message = dialog.findViewById(android.R.id.message);
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText()
                + (message.getVisibility() == View.VISIBLE ? ": " + message.getText() : "");
    }

    public Intent nextStartedActivity() {
        Intent[] started = new Intent[1];
        await("started activity", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }
}
