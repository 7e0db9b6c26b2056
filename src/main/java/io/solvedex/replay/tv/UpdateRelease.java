/*
 * Holds one validated release description and checks downloaded bytes and APK metadata against it.
 * The constructor rejects invalid metadata, copyVerified streams the download while counting and
 * hashing it, and verifyIdentity compares the parsed archive with the release and with the
 * installed app's signing certificates.
 */
package io.solvedex.replay.tv;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;

final class UpdateRelease {
    /**
     * 64 MiB, that is 67108864 bytes.
     */
    static final long MAX_APK_BYTES = 64L * 1024L * 1024L;

    final String packageName;
    final long versionCode;
    final String versionName;
    final int minSdk;
    final long size;
    final String sha256;

    UpdateRelease(String packageName, long versionCode, String versionName, int minSdk, long size, String sha256)
            throws IOException {
        // Requires the fixed package name, a version name of 1 to 64 characters starting with a
        // letter or digit, minSdk of at least 26, and a size from 1 to MAX_APK_BYTES. The hash
        // must be 64 lowercase hex characters, so uppercase hex is rejected.
        if (!"io.solvedex.replay.tv".equals(packageName) || versionCode < 1 || versionName == null
                || !versionName.matches("[0-9A-Za-z][0-9A-Za-z.+_-]{0,63}") || minSdk < 26
                || size < 1 || size > MAX_APK_BYTES || sha256 == null || !sha256.matches("[a-f0-9]{64}"))
            throw new IOException("The update information is invalid.");
        this.packageName = packageName;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.minSdk = minSdk;
        this.size = size;
        this.sha256 = sha256;
    }

    boolean isNewerThan(long installedVersionCode) { return versionCode > installedVersionCode; }

    void copyVerified(InputStream input, OutputStream output) throws IOException {
        MessageDigest digest;
        try { digest = MessageDigest.getInstance("SHA-256"); }
        catch (NoSuchAlgorithmException exception) { throw new IllegalStateException(exception); }
        long total = 0;
        // A 120-second limit for the whole copy, checked only after each read returns, so a
        // stalled read waits for the socket read timeout first.
        long deadline = System.nanoTime() + 120_000_000_000L;
        byte[] buffer = new byte[16 * 1024];
        int count;
        while ((count = input.read(buffer)) != -1) {
            if (Thread.currentThread().isInterrupted() || System.nanoTime() > deadline)
                throw new IOException("The update download was interrupted.");
            total += count;
            // Checked before writing, so at most size bytes ever reach the output.
            if (total > size) throw new IOException("The update size does not match. Check for updates again.");
            digest.update(buffer, 0, count);
            output.write(buffer, 0, count);
        }
        StringBuilder actual = new StringBuilder(64);
        // Formats the hash as lowercase hex, matching the format the constructor requires for
        // sha256.
        for (byte value : digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        // A stream that ends early fails here, just as one that runs long fails above.
        if (total != size || !sha256.contentEquals(actual))
            throw new IOException("The update download could not be verified. Check for updates again.");
    }

    void verifyIdentity(String archivePackageName, long archiveVersionCode, int archiveMinSdk, int deviceSdk,
                        byte[][] installedSignatures, byte[][] archiveSignatures) throws IOException {
        // The archive must match the release's package, version code and minSdk, must run on this
        // device, and both signature arrays must be non-empty and of equal length.
        if (!packageName.equals(archivePackageName) || versionCode != archiveVersionCode
                || archiveMinSdk != minSdk || archiveMinSdk > deviceSdk
                || installedSignatures == null || archiveSignatures == null || installedSignatures.length == 0
                || installedSignatures.length != archiveSignatures.length)
            throw new IOException("This APK is not a compatible Replay update.");
        // Each installed certificate must equal some archive certificate; for example, an
        // installed key A against archive key B throws.
        for (byte[] installed : installedSignatures) {
            boolean matched = false;
            for (byte[] archive : archiveSignatures) matched |= Arrays.equals(installed, archive);
            if (!matched) throw new IOException("The APK signing certificate does not match this installation.");
        }
    }
}
