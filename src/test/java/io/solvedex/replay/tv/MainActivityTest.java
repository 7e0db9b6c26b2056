/*
 * Runs MainActivity under Robolectric against a local HTTPS update host, which is started once per
 * class as a separate process serving a temporary folder. Each test rewrites that folder's
 * downloads files with publish, presses the activity's only button, then pumps the main looper
 * while the updater's worker runs on real threads. Outcomes are read from toasts and dialogs. The
 * folder is shared, so a test's files stay for later tests, and a test that needs a release
 * publishes one first.
 */
package io.solvedex.replay.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public final class MainActivityTest {
    /**
     * Root the host serves; its downloads subfolder holds the release description and the APK.
     */
    private static Path site;
    private static Process updateHost;

    @BeforeClass
    public static void startUpdateHost() throws Exception {
        site = Files.createTempDirectory("replay-site");
        Files.createDirectories(site.resolve("downloads"));
        // Launches the host with the JDK running the tests and relative paths, so tests must run
        // from the project folder.
        updateHost = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/UpdateServer.java",
                site.toString()).inheritIO().start();
        // Polls port 443 every 100 ms; the connect failure on attempt 100, after about ten seconds
        // of sleeps, propagates and fails the class.
        for (int attempt = 0; ; attempt++) {
            try (Socket ignored = new Socket("127.0.0.1", 443)) { return; }
            catch (IOException exception) { if (attempt == 100) throw exception; Thread.sleep(100); }
        }
    }

    @AfterClass
    public static void stopUpdateHost() { updateHost.destroy(); }

    @Test
    public void launchesWithCheckForUpdates() {
        // setup() runs the activity through create, start and resume, and the toast is read right
        // after the click, before the worker finishes.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        pressCheckForUpdates(controller.get());
        assertEquals("Checking for updates...", ShadowToast.getTextOfLatestToast());
        // Destroying closes the updater, so the check's result can't reach a later test.
        controller.pause().stop().destroy();
    }

    @Test
    public void automaticCheckRunsFiveSecondsAfterResumeUnlessPaused() throws Exception {
        // Version 16 with minimum SDK 26 is the case that produces an offer in these tests.
        publish(16, 26);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().pause();
        // Six seconds passes the five-second mark while paused; awaitWorkerResult then gives a
        // stray worker up to three seconds to post.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        awaitWorkerResult();
        // A check that ran while paused would have stored its offer, which shows on resume.
        controller.resume();
        // Runs only what resume posts at once, so no dialog may show yet.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Five seconds after resume the automatic check is due, and awaitDialog waits for its
        // offer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        AlertDialog offer = awaitDialog();
        assertEquals("Replay update available", shadowOf(offer).getTitle().toString());
        assertEquals("Version 1.1.0 is available. Install it now? Your pairing will be kept.", message(offer));
    }

    @Test
    public void checkForUpdatesReportsEachResult() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        publish(15, 26);
        // Version code 15 is reported up to date, while 16 is offered elsewhere.
        assertEquals("Replay 1.0.0 is up to date.", checkAndDismiss(activity));
        publish(16, 36);
        // A minimum SDK of 36 gives the newer-Android message, so this run's SDK level is below
        // 36.
        assertEquals("The latest Replay app needs a newer Android version.", checkAndDismiss(activity));
        // 16385 zero bytes, one past 16 KiB, is expected to exceed the description size the
        // updater accepts.
        Files.write(site.resolve("downloads/replay-android.json"), new byte[16385]);
        assertEquals("Update could not be completed. The update information is too large or was interrupted.",
                checkAndDismiss(activity));
        // A missing description makes the host answer 404, reported as the service being
        // unavailable.
        Files.delete(site.resolve("downloads/replay-android.json"));
        assertEquals("Update could not be completed. The update service is unavailable. Try again later.",
                checkAndDismiss(activity));
    }

    @Test
    public void secondRequestIsRefusedAndCloseDropsTheResult() throws Exception {
        publish(16, 26);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        pressCheckForUpdates(activity);
        // The first check's worker is still running, so this press is refused by toast.
        pressCheckForUpdates(activity);
        assertEquals("An update check or download is already in progress.", ShadowToast.getTextOfLatestToast());
        awaitWorkerResult();
        // The worker's result is already posted but not yet run; closing first must drop it, so
        // idling shows no dialog.
        activity.updater.close();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void installWaitsForThePermissionThenOpensTheInstaller() throws Exception {
        publish(16, 26);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        openInstallSettings(controller.get());
        // Without the install permission, returning from settings by pause and resume shows the
        // refusal.
        controller.pause().resume();
        AlertDialog refused = awaitDialog();
        assertEquals("Installation was not allowed. Use Check for updates when you are ready to try again.", message(refused));
        press(refused, DialogInterface.BUTTON_POSITIVE);

        openInstallSettings(controller.get());
        // Granted before returning, so this resume opens the installer instead.
        shadowOf(controller.get().getPackageManager()).setCanRequestPackageInstalls(true);
        controller.pause().resume();
        Intent installer = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        // The first 40 characters are the scheme, authority and slash; the rest of the URI is not
        // fixed.
        assertEquals("content://io.solvedex.replay.tv.updates/", installer.getDataString().substring(0, 40));
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // Masks the flags so other flags may also be set.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Test
    public void failedDownloadIsReportedAndLeavesNoFile() throws Exception {
        publish(16, 26);
        // The description still loads, so only the download after Install fails with a 404.
        Files.delete(site.resolve("downloads/replay-tv.apk"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        pressCheckForUpdates(activity);
        press(awaitDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Update could not be completed. The update service is unavailable. Try again later.",
                message(awaitDialog()));
        // list() gives null for a missing folder, which fails this check, so the updates folder
        // must exist and be empty.
        assertArrayEquals(new String[0], new File(activity.getCacheDir(), "updates").list());
    }

    /** Publishes the build's signed version 16 of this app under the given description. */
    private static void publish(long versionCode, int minSdk) throws Exception {
        // The same APK is published under any version code and minimum SDK given, so the
        // description can differ from the archive.
        byte[] apk = Files.readAllBytes(Path.of("target/replay-16.apk"));
        Files.write(site.resolve("downloads/replay-tv.apk"), apk);
        StringBuilder sha256 = new StringBuilder();
        // Two lowercase hex digits per byte, 64 characters for the digest.
        for (byte value : MessageDigest.getInstance("SHA-256").digest(apk)) sha256.append(String.format("%02x", value));
        Files.writeString(site.resolve("downloads/replay-android.json"), "{\"packageName\":\"io.solvedex.replay.tv\","
                + "\"versionCode\":" + versionCode + ",\"versionName\":\"1.1.0\",\"minSdk\":" + minSdk
                + ",\"size\":" + apk.length + ",\"sha256\":\"" + sha256 + "\"}");
    }

    /**
     * The button set with setContentView is the content view's only child.
     */
    private static void pressCheckForUpdates(MainActivity activity) {
        ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).performClick();
    }

    private static String checkAndDismiss(MainActivity activity) throws InterruptedException {
        pressCheckForUpdates(activity);
        AlertDialog dialog = awaitDialog();
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // The message is read after the press that dismisses the dialog, so the next check can
        // show its own.
        return message(dialog);
    }

    /** Check for updates, Install, then Open settings on "Allow Replay updates". */
    private static void openInstallSettings(MainActivity activity) throws InterruptedException {
        pressCheckForUpdates(activity);
        press(awaitDialog(), DialogInterface.BUTTON_POSITIVE);
        AlertDialog allow = awaitDialog();
        assertEquals("Allow Replay updates", shadowOf(allow).getTitle().toString());
        press(allow, DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // Install without the permission leads to the system screen for this package's
        // unknown-source setting.
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.getAction());
        assertEquals("package:io.solvedex.replay.tv", settings.getDataString());
    }

    private static void press(AlertDialog dialog, int button) {
        // Idling runs the click handler and whatever it posts before the caller continues.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits a bounded time for a worker result to be posted to the main looper. */
    private static void awaitWorkerResult() throws InterruptedException {
        // Stops once the main looper has something queued, or after 60 waits of 50 ms.
        for (int wait = 0; shadowOf(Looper.getMainLooper()).isIdle() && wait < 60; wait++) Thread.sleep(50);
    }

    /** Worker results post to the main looper, so it is idled until a dialog shows. */
    private static AlertDialog awaitDialog() throws InterruptedException {
        // Up to 200 rounds of 50 ms, about ten seconds.
        for (int wait = 0; wait < 200; wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The latest dialog may be one already dismissed earlier, so only a showing dialog
            // counts.
            if (dialog != null && dialog.isShowing()) return dialog;
            Thread.sleep(50);
        }
        throw new AssertionError("No dialog showed.");
    }

    private static String message(AlertDialog dialog) { return shadowOf(dialog).getMessage().toString(); }
}
