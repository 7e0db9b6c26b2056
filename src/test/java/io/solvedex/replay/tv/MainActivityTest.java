package io.solvedex.replay.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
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
    private static Path site;
    private static Process updateHost;

    @BeforeClass
    public static void startUpdateHost() throws Exception {
        site = Files.createTempDirectory("replay-site");
        Files.createDirectories(site.resolve("downloads"));
        updateHost = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/UpdateServer.java",
                site.toString()).inheritIO().start();
        for (int attempt = 0; ; attempt++) {
            try (Socket ignored = new Socket("127.0.0.1", 443)) { return; }
            catch (IOException exception) { if (attempt == 100) throw exception; Thread.sleep(100); }
        }
    }

    @AfterClass
    public static void stopUpdateHost() { updateHost.destroy(); }

    @Test
    public void launchesWithCheckForUpdates() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        pressCheckForUpdates(activity);
        assertEquals("Checking for updates...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void automaticCheckRunsFiveSecondsAfterResumeUnlessPaused() throws Exception {
        publish(16, 26);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        awaitWorkerResult();
        // A check that ran while paused would have stored its offer, which shows on resume.
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        AlertDialog offer = awaitDialog();
        assertEquals("Replay update available", shadowOf(offer).getTitle().toString());
        assertEquals("Version 1.1.0 is available. Install it now? Your pairing will be kept.", message(offer));
    }

    @Test
    public void checkForUpdatesReportsEachResult() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        publish(15, 26);
        assertEquals("Replay 1.0.0 is up to date.", checkAndDismiss(activity));
        publish(16, 36);
        assertEquals("The latest Replay app needs a newer Android version.", checkAndDismiss(activity));
        Files.write(site.resolve("downloads/replay-android.json"), new byte[16385]);
        assertEquals("Update could not be completed. The update information is too large or was interrupted.",
                checkAndDismiss(activity));
        Files.delete(site.resolve("downloads/replay-android.json"));
        assertEquals("Update could not be completed. The update service is unavailable. Try again later.",
                checkAndDismiss(activity));
    }

    @Test
    public void secondRequestIsRefusedAndCloseDropsTheResult() throws Exception {
        publish(16, 26);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        pressCheckForUpdates(activity);
        pressCheckForUpdates(activity);
        assertEquals("An update check or download is already in progress.", ShadowToast.getTextOfLatestToast());
        awaitWorkerResult();
        activity.updater.close();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    private static void publish(long versionCode, int minSdk) throws IOException {
        Files.writeString(site.resolve("downloads/replay-android.json"), "{\"packageName\":\"io.solvedex.replay.tv\","
                + "\"versionCode\":" + versionCode + ",\"versionName\":\"1.1.0\",\"minSdk\":" + minSdk
                + ",\"size\":1,\"sha256\":\"" + "0".repeat(64) + "\"}");
    }

    private static void pressCheckForUpdates(MainActivity activity) {
        ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).performClick();
    }

    private static String checkAndDismiss(MainActivity activity) throws InterruptedException {
        pressCheckForUpdates(activity);
        AlertDialog dialog = awaitDialog();
        String message = message(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    /** Waits a bounded time for a worker result to be posted to the main looper. */
    private static void awaitWorkerResult() throws InterruptedException {
        for (int wait = 0; shadowOf(Looper.getMainLooper()).isIdle() && wait < 60; wait++) Thread.sleep(50);
    }

    /** Worker results post to the main looper, so it is idled until a dialog shows. */
    private static AlertDialog awaitDialog() throws InterruptedException {
        for (int wait = 0; wait < 200; wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) return dialog;
            Thread.sleep(50);
        }
        throw new AssertionError("No dialog showed.");
    }

    private static String message(AlertDialog dialog) { return shadowOf(dialog).getMessage().toString(); }
}
