/*
 * Checks MediaDownloaderModule in the order JS uses it. prepareDownload queues a batch and emits
 * init. Each startDownload saves one item into Pictures/AppMedia and emits downloadFile, and a
 * call on an empty queue emits downloadCompleted. Some tests set the static Build.VERSION.SDK_INT
 * to 29 to test opening one file or several in Instagram, and tearDown restores it.
 */
package com.cyterio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.cyterio.downloader.MediaDownloaderModule;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceMediaScanner.class)
public class MediaDownloaderModuleTest {
    /**
     * Read before any test changes SDK_INT, so tearDown can put back the runner's value.
     */
    private final int sdk = Build.VERSION.SDK_INT;
    private TestServer server;
    private TestHost host;
    private MediaDownloaderModule downloader;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        host = new TestHost();
        downloader = host.module("MediaDownloader");
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        server.close();
    }

    /**
     * One map per path, as JS passes them, each typed image/jpeg whatever its extension and
     * pointing at a full TestServer URL.
     */
    private JavaOnlyArray items(String... paths) {
        return JavaOnlyArray.of(Arrays.stream(paths)
                .map(path -> JavaOnlyMap.of("type", "image/jpeg", "url", server.url(path))).toArray());
    }

    private String names() {
        // Saved files carry a numeric prefix and an underscore; stripping it and sorting gives
        // names that do not change between runs, such as "a.jpg b.png".
        return Arrays.stream(host.files("AppMedia")).map(f -> f.getName().replaceAll("^\\d+_", ""))
                .sorted().collect(Collectors.joining(" "));
    }

    @Test
    public void prepareEmitsInitWithTheStoragePermission() {
        downloader.prepareDownload(items("/a.jpg"));
        // TestHost grants storage write permission, so the first init carries true and the call
        // after the denial carries false.
        assertEquals("init {status=true}", host.next("init"));

        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        downloader.prepareDownload(items("/a.jpg"));
        assertEquals("init {status=false}", host.next("init"));
    }

    @Test
    public void startDownloadSavesOneItemAtATimeThenCompletes() throws Exception {
        downloader.prepareDownload(items("/a.jpg", "/missing.jpg", "/b.png"));
        host.downloadAll(downloader);

        // The 404 for /missing.jpg gives a downloadFile with status false and no file, and the
        // queue still moves on to /b.png; progress events are left out here, and only the final
        // 1.0 is checked.
        assertEquals("downloadFile {status=true} downloadFile {status=false} downloadCompleted {}",
                host.events.stream().filter(e -> e.startsWith("download") && !e.startsWith("downloadProgress"))
                        .collect(Collectors.joining(" ")));
        assertTrue(host.events.contains("downloadProgress {additionalData=1.0}"));
        assertEquals("a.jpg b.png", names());
        for (File file : host.files("AppMedia")) assertArrayEquals(TestServer.BODY, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void cancelDeletesTheBatchFilesAndTheNextBatchDownloads() {
        downloader.prepareDownload(items("/a.jpg", "/slow.jpg"));
        // The first startDownload saves a.jpg and the second stalls on /slow.jpg, so the cancel
        // arrives mid-download and is expected to remove a.jpg as well, although it had already
        // finished.
        downloader.startDownload();
        host.next("downloadFile");
        downloader.startDownload();
        host.await("partial file", () -> names().contains("slow.jpg"));
        downloader.cancelDownload();
        server.release.countDown();
        host.await("deleted file", () -> !names().contains("a.jpg"));

        downloader.prepareDownload(items("/b.jpg", "/c.jpg"));
        downloader.startDownload();
        host.next("downloadFile");
        assertTrue(names().contains("b.jpg"));
        downloader.cancelDownload();
        downloader.startDownload();
        assertFalse(names().contains("b.jpg"));
        // c.jpg went with the cancelled batch, so the queue is empty.
        downloader.startDownload();
        assertEquals("downloadCompleted {}", host.next("downloadFile", "downloadCompleted"));

        // A batch prepared after two cancels must still download completely.
        downloader.prepareDownload(items("/d.jpg"));
        host.downloadAll(downloader);
        assertTrue(names().contains("d.jpg"));
    }

    @Test
    public void oneFileGoesToTheStoryOrTheFeedBelowApi30() {
        host.installInstagram(TestHost.SHARE_HANDLER);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);

        downloader.prepareDownload(items("/a.jpg"), MediaDownloaderModule.DOWNLOAD_OPEN_STORY);
        host.downloadAll(downloader);
        Intent story = host.nextStartedActivity();
        assertEquals("com.instagram.share.ADD_TO_STORY", story.getAction());
        assertTrue(story.getData().toString().matches("content://com.cyterio.instagramshare/app_media/\\d+_a.jpg"));
        assertEquals("image/jpeg", story.getType());

        downloader.prepareDownload(items("/b"), MediaDownloaderModule.DOWNLOAD_OPEN_FEED);
        host.downloadAll(downloader);
        Intent feed = host.nextStartedActivity();
        assertEquals(Intent.ACTION_SEND, feed.getAction());
        assertEquals(TestHost.SHARE_HANDLER, feed.getComponent().getClassName());
        assertEquals("image/*", feed.getType());
        assertTrue(feed.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).toString().matches("content://com.cyterio.instagramshare/app_media/\\d+_b.bin"));
    }

    @Test
    public void feedFallsBackToAnyInstagramSendActivityAndToastsWithoutOne() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        // Without Instagram, the feed option only shows a toast; await runs the main looper until
        // that toast text appears.
        downloader.prepareDownload(items("/a.jpg"), MediaDownloaderModule.DOWNLOAD_OPEN_FEED);
        host.downloadAll(downloader);
        host.await("toast", () -> "Instagram not found on device".equals(ShadowToast.getTextOfLatestToast()));

        // The send activity has another class name and this batch has no open option, yet an
        // ACTION_SEND to the Instagram package is still expected.
        host.installInstagram("com.instagram.share.OtherShareActivity");
        downloader.prepareDownload(items("/a.jpg"));
        host.downloadAll(downloader);
        Intent send = host.nextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(TestHost.INSTAGRAM, send.getPackage());
    }

    @Test
    public void severalFilesLaunchInstagramAndToastWhenItIsAbsent() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        downloader.prepareDownload(items("/a.jpg", "/b.jpg"), MediaDownloaderModule.DOWNLOAD_OPEN_STORY);
        host.downloadAll(downloader);
        host.await("toast", () -> "Instagram not found".equals(ShadowToast.getTextOfLatestToast()));

        host.installInstagram(null);
        downloader.prepareDownload(items("/a.jpg", "/b.jpg"));
        host.downloadAll(downloader);
        assertEquals(TestHost.INSTAGRAM, host.nextStartedActivity().getPackage());
    }
}
