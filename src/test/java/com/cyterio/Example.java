/*
 * Drives the whole flow through TestHost and prints what happened rather than asserting. Every URL
 * becomes an image item for prepareDownload, and the run waits for init before downloadAll repeats
 * startDownload until downloadCompleted. The same URLs then go to the single-file share call or
 * the multi-image call, depending on how many there are. The output lists the recorded events, the
 * shown dialogs, every started activity and the files left in Pictures/AppMedia and
 * Pictures/Kontentino.
 */
package com.cyterio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.cyterio.downloader.MediaDownloaderModule;
import com.cyterio.instagramshare.InstagramShareModule;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

/**
 * Does the React Native host's part for the URLs in -Durls: JS downloads them with MediaDownloader,
 * then shares them with InstagramShare, on a device with a stand-in Instagram. Run it with
 * mvn -q test -Dtest=Example -Durls="http://127.0.0.1:8000/a.jpg http://127.0.0.1:8000/b.png"
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceMediaScanner.class)
public class Example {

    @Test
    public void run() throws Exception {
        // An unset property gives "" and so one empty element, which the next line rejects;
        // splitting on runs of whitespace accepts any spacing, so " a  b " gives two URLs.
        String[] urls = System.getProperty("urls", "").trim().split("\\s+");
        if (urls[0].isEmpty()) throw new IllegalArgumentException("give the URLs: -Durls=\"URL ...\"");
        TestHost host = new TestHost();
        host.installInstagram(TestHost.SHARE_HANDLER);
        MediaDownloaderModule downloader = host.module("MediaDownloader");
        InstagramShareModule share = host.module("InstagramShare");

        downloader.prepareDownload(JavaOnlyArray.of(Arrays.stream(urls).map(url -> JavaOnlyMap.of("type", "image", "url", url)).toArray()));
        host.next("init");
        host.downloadAll(downloader);
        host.events.forEach(event -> System.out.println("event " + event));

        if (urls.length == 1) {
            share.openSelectDialog(urls[0]);
        } else {
            share.openMultiImageDialog(JavaOnlyArray.of((Object[]) urls));
        }
        // TestHost.await runs the main looper for up to 20 seconds until the first activity
        // starts; the loop below prints that intent and then drains any others Robolectric
        // recorded.
        Intent started = host.nextStartedActivity();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) System.out.println("dialog " + TestHost.describe(dialog));
        for (; started != null; started = shadowOf(host.app).getNextStartedActivity()) {
            System.out.println("activity " + started.getAction() + " package " + started.getPackage()
                    + " type " + started.getType() + " stream " + started.getParcelableExtra(Intent.EXTRA_STREAM));
        }
        for (String folder : new String[]{"AppMedia", "Kontentino"}) {
            File[] files = host.files(folder);
            Arrays.sort(files);
            for (File file : files) System.out.println("saved Pictures/" + folder + "/" + file.getName() + " " + file.length() + " bytes");
        }
    }
}
