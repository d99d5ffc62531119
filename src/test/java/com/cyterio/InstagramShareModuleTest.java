/*
 * Checks InstagramShareModule's single-file and multi-image calls against a local TestServer, with
 * Instagram installed or not in the TestHost. Each test starts a share, runs the main looper until
 * a dialog or a started activity appears, and then checks the intent, the dialog text and the
 * files in Pictures/Kontentino.
 */
package com.cyterio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.cyterio.instagramshare.InstagramShareModule;
import com.facebook.react.bridge.JavaOnlyArray;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceMediaScanner.class)
public class InstagramShareModuleTest {
    private TestServer server;
    private TestHost host;
    private InstagramShareModule share;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        host = new TestHost();
        share = host.module("InstagramShare");
    }

    @After
    public void tearDown() {
        // close also counts down the release latch, so a /slow response still held by the server
        // finishes and its handler thread does not wait out 20 seconds.
        server.close();
    }

    /**
     * Waits for an AppCompat alert in particular, because the latest dialog may still be the
     * progress dialog, and returns it as "title: message".
     */
    private String alert() {
        host.await("alert", () -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        return TestHost.describe(ShadowDialog.getLatestDialog());
    }

    @Test
    public void selectDialogAlertsWhenInstagramIsMissing() {
        share.openSelectDialog(server.url("/a.jpg"));
        assertEquals("Instagram is not installed", alert());
        assertEquals(0, host.files("Kontentino").length);
    }

    @Test
    public void selectDialogSendsTheFileToInstagramOrElseToAChooser() {
        host.installInstagram(null);
        share.openSelectDialog(server.url("/a"));
        Intent chooser = host.nextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("image/*", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
        assertTrue(shadowOf(ShadowDialog.getLatestDialog()).hasBeenDismissed());

        host.installInstagram(TestHost.SHARE_HANDLER);
        share.openSelectDialog(server.url("/b.jpg"));
        Intent send = host.nextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(TestHost.INSTAGRAM, send.getPackage());
        assertEquals("image/jpeg", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The saved name is digits, an underscore and the URL's last segment, served through the
        // app's FileProvider under kontentino; the earlier /a file stays, which makes two files.
        assertTrue(stream.toString().matches("content://com.cyterio.instagramshare/kontentino/\\d+_b.jpg"));
        File saved = new File(host.files("Kontentino")[0].getParentFile(), stream.getLastPathSegment());
        assertEquals(TestServer.BODY.length, saved.length());
        assertEquals(2, host.files("Kontentino").length);
    }

    @Test
    public void selectDialogAlertsWhenNoFileIsSaved() {
        host.installInstagram(TestHost.SHARE_HANDLER);
        share.openSelectDialog(server.url("/missing.jpg"));
        // /missing.jpg gets a 404, yet here the expected text names an absent result, while the
        // multi-image test expects the HTTP status.
        assertEquals("Download error: Unexpected download error. Result does not exist.", alert());
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void multiImageDialogSkipsNonStringsDownloadsAllThenLaunchesInstagram() {
        host.installInstagram(null);
        // The number 7 is not a string, so only two downloads run; with no send activity
        // installed, Instagram is opened with ACTION_MAIN.
        share.openMultiImageDialog(JavaOnlyArray.of(server.url("/a.jpg"), 7, server.url("/b.jpg")));
        Intent launch = host.nextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, launch.getAction());
        assertEquals(TestHost.INSTAGRAM, launch.getPackage());
        assertEquals(2, host.files("Kontentino").length);
    }

    @Test
    public void multiImageDialogAlertsOnAFailedDownloadAndShowsNothingForNoUrls() {
        host.installInstagram(null);
        share.openMultiImageDialog(JavaOnlyArray.of(7));
        // The looper is idled first so that any posted dialog would show up before the null check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());

        share.openMultiImageDialog(JavaOnlyArray.of(server.url("/a.jpg"), server.url("/missing.jpg")));
        assertEquals("Download error: Server returned HTTP 404 Not Found", alert());
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void hostPauseCancelsTheRunningDownloadAndDeletesItsFile() {
        host.installInstagram(TestHost.SHARE_HANDLER);
        share.openSelectDialog(server.url("/slow.jpg"));
        // TestServer holds /slow after half its body, so the partial file exists while the
        // progress dialog is still showing.
        host.await("partial file", () -> host.files("Kontentino").length == 1);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        // The pause comes before the release, so the cancel happens mid-stream; the test expects
        // the partial file to be deleted, the dialog closed and no activity started.
        host.context.onHostPause();
        server.release.countDown();
        host.await("deleted file", () -> host.files("Kontentino").length == 0);
        assertFalse(progress.isShowing());
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }
}
