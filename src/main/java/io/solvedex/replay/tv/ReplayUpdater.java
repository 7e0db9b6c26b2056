/*
 * Checks a remote service for a newer build of this app, downloads and verifies the APK, and hands
 * it to the Android installer. Background steps run one at a time on a single worker thread
 * through submit, whose results are posted back to the main looper, so the flags, pending action
 * and dialog are changed only on the main thread. Every prompt and error goes through a single
 * pending slot that showPending runs only when the activity can show a dialog. The usual path is
 * check, fetchRelease, a confirmation dialog, download, then install, sometimes with a detour
 * through the unknown-sources settings screen.
 */
package io.solvedex.replay.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

final class ReplayUpdater {
    private static final String TAG = "ReplayUpdater";

    /**
     * Lets submit run any step that throws the checked exceptions raised by fetching, downloading
     * or verifying, and report them in one place.
     */
    private interface Work<T> { T run() throws IOException, JSONException, PackageManager.NameNotFoundException; }

    private final Activity activity;
    private final BooleanSupplier canShow;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread means a download queued after a check runs only after the check finishes,
     * never alongside it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Set by close and never reset; once true, check returns at once and posted results are
     * dropped.
     */
    private volatile boolean closed;
    private AlertDialog dialog;
    /**
     * Holds at most one deferred action, so a newer whenVisible call replaces one that has not
     * been shown yet.
     */
    private Runnable pending;
    /**
     * True from submit until its posted result runs, and makes check refuse to start another
     * request.
     */
    private boolean busy;
    private boolean checked;
    private boolean foreground;
    /**
     * Tells the next onResume that the user was sent to the install-permission screen, so it can
     * resume the install or report the refusal.
     */
    private boolean waitingForPermission;
    private File readyApk;
    /**
     * Automatic check that reports nothing on failure or when already up to date.
     */
    private final Runnable startupCheck = () -> {
        checked = true;
        check(false);
    };

    ReplayUpdater(Activity activity, BooleanSupplier canShow) {
        this.activity = activity;
        this.canShow = canShow;
    }

    void onResume() {
        foreground = true;
        // Runs only on the first resume after leaving for the settings screen; the flag is cleared
        // first, so later resumes do not retry.
        if (waitingForPermission) {
            waitingForPermission = false;
            if (activity.getPackageManager().canRequestPackageInstalls()) install();
            else showError("Installation was not allowed. Use Check for updates when you are ready to try again.");
        }
        showPending();
        // Removing before posting keeps a single queued copy across repeated resumes, and onPause
        // cancels it, so the automatic check needs five uninterrupted seconds in the foreground.
        if (!checked) { handler.removeCallbacks(startupCheck); handler.postDelayed(startupCheck, 5_000); }
    }

    void onPause() { foreground = false; handler.removeCallbacks(startupCheck); }

    boolean isShowing() { return dialog != null && dialog.isShowing(); }

    void showPending() {
        if (!closed && foreground && !activity.isFinishing() && !activity.isDestroyed()
                && canShow.getAsBoolean() && !isShowing() && pending != null) {
            // The slot is cleared before running, so a dismissal that calls showPending again does
            // not repeat the same action.
            Runnable next = pending;
            pending = null;
            next.run();
        }
    }

    /**
     * If the action cannot run now, it waits for the next onResume or dialog dismissal.
     */
    private void whenVisible(Runnable action) { pending = action; showPending(); }

    void check(boolean userInitiated) {
        if (closed) return;
        // A user request made while busy gets a toast; an automatic one is silently dropped.
        if (busy) { if (userInitiated) toast("An update check or download is already in progress."); return; }
        checked = true;
        handler.removeCallbacks(startupCheck);
        if (userInitiated) toast("Checking for updates...");
        submit(this::fetchRelease, release -> {
            // A release with versionCode 16 or higher continues; 15 or lower ends here.
            if (!release.isNewerThan(15L)) {
                if (userInitiated) showError("Replay 1.0.0 is up to date.");
                return;
            }
            if (release.minSdk > Build.VERSION.SDK_INT) {
                if (userInitiated) showError("The latest Replay app needs a newer Android version.");
                return;
            }
            // Choosing Install starts the download; Later simply closes the dialog.
            whenVisible(() -> show(new AlertDialog.Builder(activity).setTitle("Replay update available")
                    .setMessage("Version " + release.versionName + " is available. Install it now? Your pairing will be kept.")
                    .setNegativeButton("Later", null)
                    .setPositiveButton("Install", (dialogInterface, which) -> download(release))));
        }, userInitiated);
    }

    /**
     * Runs on the worker thread. Missing or mistyped JSON fields throw JSONException, and the
     * UpdateRelease constructor rejects values that are out of range.
     */
    private UpdateRelease fetchRelease() throws IOException, JSONException {
        HttpURLConnection connection = connect("downloads/replay-android.json");
        try (InputStream in = connection.getInputStream();
             ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[4096];
            int count;
            while ((count = in.read(chunk)) != -1) {
                // The limit is checked before writing, so the buffer never holds more than 16384
                // bytes; for example, 16000 buffered plus a 4096-byte chunk fails.
                if (buffer.size() + count > 16384 || Thread.currentThread().isInterrupted())
                    throw new IOException("The update information is too large or was interrupted.");
                buffer.write(chunk, 0, count);
            }
            JSONObject json = new JSONObject(buffer.toString(StandardCharsets.UTF_8.name()));
            return new UpdateRelease(json.getString("packageName"), json.getLong("versionCode"),
                    json.getString("versionName"), json.getInt("minSdk"), json.getLong("size"), json.getString("sha256"));
        } finally { connection.disconnect(); }
    }

    private HttpURLConnection connect(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://updates.example/" + path).openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(15_000);
        // Redirects are not followed and caching is off, so only a direct 200 from this host is
        // accepted.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestProperty("Cache-Control", "no-cache");
        // Asks for an uncompressed body, so the bytes counted and hashed are the file itself.
        connection.setRequestProperty("Accept-Encoding", "identity");
        try {
            // getResponseCode sends the request, so network failures also land in the catch below.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("The update service is unavailable. Try again later.");
            return connection;
        } catch (IOException exception) { connection.disconnect(); throw exception; }
    }

    private void download(UpdateRelease release) {
        toast("Downloading Replay " + release.versionName + "...");
        submit(() -> {
            File directory = new File(activity.getCacheDir(), "updates");
            Files.createDirectories(directory.toPath());
            // A uniquely named file in the app's cache, so an earlier download is not overwritten.
            File apk = Files.createTempFile(directory.toPath(), "replay-update-", ".apk").toFile();
            boolean succeeded = false;
            HttpURLConnection connection = null;
            try {
                connection = connect("downloads/replay-tv.apk?sha256=" + release.sha256);
                try (InputStream in = connection.getInputStream();
                     OutputStream out = Files.newOutputStream(apk.toPath())) {
                    release.copyVerified(in, out);
                }
                // The archive is inspected only after the file has been fully written and closed.
                verifyArchive(apk, release);
                succeeded = true;
                return apk;
            } finally {
                if (connection != null) connection.disconnect();
                // Any exception from the copy or the archive checks deletes the partial file; only
                // a verified APK is kept.
                if (!succeeded) Files.deleteIfExists(apk.toPath());
            }
        }, ready -> { readyApk = ready; whenVisible(this::install); }, true);
    }

    private void verifyArchive(File apk, UpdateRelease release) throws IOException, PackageManager.NameNotFoundException {
        PackageManager packageManager = activity.getPackageManager();
        PackageInfo archive = packageManager.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        PackageInfo installed = packageManager.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.applicationInfo == null) throw new IOException("The downloaded APK could not be read.");
        // getLongVersionCode exists only from API 28; older devices use the int versionCode.
        long archiveVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? archive.getLongVersionCode() : archive.versionCode;
        release.verifyIdentity(archive.packageName, archiveVersion, archive.applicationInfo.minSdkVersion,
                Build.VERSION.SDK_INT, signatureBytes(installed.signatures), signatureBytes(archive.signatures));
    }

    private static byte[][] signatureBytes(Signature[] signatures) {
        // A null array passes through as null, which verifyIdentity rejects.
        if (signatures == null) return null;
        byte[][] values = new byte[signatures.length][];
        for (int i = 0; i < signatures.length; i++) values[i] = signatures[i].toByteArray();
        return values;
    }

    private void install() {
        File apk = readyApk;
        // Guards against the file having been removed between download and install.
        if (apk == null || !apk.isFile()) { showError("The downloaded update is no longer available. Check for updates again."); return; }
        // Without the install permission, offers the settings screen; onResume continues the
        // install after the user returns.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            show(new AlertDialog.Builder(activity).setTitle("Allow Replay updates")
                    .setMessage("Allow Replay to install apps on the next Android screen, then return here to continue.")
                    .setNegativeButton("Later", null)
                    .setPositiveButton("Open settings", (dialogInterface, which) -> {
                        try {
                            // Set before startActivity so that the pause and resume caused by the
                            // settings screen see it.
                            waitingForPermission = true;
                            activity.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                                    Uri.parse("package:" + activity.getPackageName())));
                        } catch (ActivityNotFoundException | SecurityException exception) {
                            waitingForPermission = false;
                            Log.w(TAG, "Install permission settings unavailable", exception);
                            showError("Open Android Settings and allow Replay to install unknown apps, then check for updates again.");
                        }
                    }));
            return;
        }
        try {
            // Exposes the private cache file as a content URI, and the read grant lets the
            // installer open it.
            Uri apkUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".updates", apk);
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(apkUri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
            // Cleared only after the installer launched, so a failure leaves the file available
            // for another attempt.
            readyApk = null;
        } catch (ActivityNotFoundException | SecurityException exception) {
            Log.w(TAG, "Android installer unavailable", exception);
            showError("Android could not open its installer. You can download the APK from Replay's connection page instead.");
        }
    }

    /**
     * busy is set on the calling thread before the task is queued, so an immediate second check
     * already sees it.
     */
    private <T> void submit(Work<T> work, Consumer<T> success, boolean reportFailure) {
        busy = true;
        worker.execute(() -> {
            try {
                T result = work.run();
                // busy is cleared even after close, but the callback is skipped.
                handler.post(() -> { busy = false; if (!closed) success.accept(result); });
            } catch (IOException | JSONException | PackageManager.NameNotFoundException | SecurityException exception) {
                Log.w(TAG, "Update failed", exception);
                handler.post(() -> {
                    busy = false;
                    if (!closed && reportFailure) showError("Update could not be completed. " + exception.getMessage());
                });
            }
        });
    }

    private void showError(String message) {
        whenVisible(() -> show(new AlertDialog.Builder(activity).setTitle("Replay updates").setMessage(message)
                .setPositiveButton("OK", null)));
    }

    private void show(AlertDialog.Builder builder) {
        // Keeps the dialog so isShowing can block showPending until it is dismissed.
        dialog = builder.create();
        // Dismissal clears the reference and runs whatever was queued while this dialog was open.
        dialog.setOnDismissListener(dismissed -> { dialog = null; showPending(); });
        dialog.show();
    }

    private void toast(String message) { Toast.makeText(activity, message, Toast.LENGTH_LONG).show(); }

    void close() {
        // Set first so that results already posted, or posted before shutdown, are ignored.
        closed = true;
        pending = null;
        handler.removeCallbacksAndMessages(null);
        if (dialog != null) dialog.dismiss();
        // Interrupts the worker, which both read loops check after each read.
        worker.shutdownNow();
    }
}
