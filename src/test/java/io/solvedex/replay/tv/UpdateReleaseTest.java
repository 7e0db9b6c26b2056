/*
 * Tests UpdateRelease without the Android runtime: constructor checks of each field,
 * copyVerified's size and hash checks on in-memory streams, and verifyIdentity's comparison of an
 * archive with the release and the installation. Each rejected case changes a single argument from
 * an accepted baseline, so that change alone must cause the IOException.
 */
package io.solvedex.replay.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public final class UpdateReleaseTest {
    /**
     * 64 lowercase hex characters, the length of a hex SHA-256 digest.
     */
    private static final String SHA = "0123456789abcdef".repeat(4);

    @Test
    public void constructorRejectsEachInvalidField() throws IOException {
        // Accepted baseline shows the inclusive bounds: version code 1, minimum SDK 26, size
        // exactly MAX_APK_BYTES, and a version name with pre-release and build suffixes.
        new UpdateRelease("io.solvedex.replay.tv", 1, "1.1.0-beta+2", 26, UpdateRelease.MAX_APK_BYTES, SHA);
        // A package name lacking the final segment is rejected.
        assertThrows(IOException.class, () -> new UpdateRelease("io.solvedex.replay", 16, "1.1.0", 26, 1, SHA));
        assertThrows(IOException.class, () -> new UpdateRelease("io.solvedex.replay.tv", 0, "1.1.0", 26, 1, SHA));
        assertThrows(IOException.class, () -> new UpdateRelease("io.solvedex.replay.tv", 16, null, 26, 1, SHA));
        // A version name starting with a dot is rejected, as is null.
        assertThrows(IOException.class, () -> new UpdateRelease("io.solvedex.replay.tv", 16, ".1", 26, 1, SHA));
        // Minimum SDK 25, one below the accepted 26.
        assertThrows(IOException.class, () -> new UpdateRelease("io.solvedex.replay.tv", 16, "1.1.0", 25, 1, SHA));
        assertThrows(IOException.class, () -> new UpdateRelease("io.solvedex.replay.tv", 16, "1.1.0", 26, 0, SHA));
        assertThrows(IOException.class, () -> new UpdateRelease("io.solvedex.replay.tv", 16, "1.1.0", 26,
                UpdateRelease.MAX_APK_BYTES + 1, SHA));
        // The same digest upper-cased is rejected, so only lowercase hex is accepted.
        assertThrows(IOException.class, () -> new UpdateRelease("io.solvedex.replay.tv", 16, "1.1.0", 26, 1, SHA.toUpperCase()));
    }

    @Test
    public void copyVerifiedChecksSizeAndHash() throws IOException {
        // The SHA-256 of "abc".
        UpdateRelease release = new UpdateRelease("io.solvedex.replay.tv", 16, "1.1.0", 26, 3,
                "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad");
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        release.copyVerified(stream("abc"), copy);
        assertArrayEquals("abc".getBytes(StandardCharsets.US_ASCII), copy.toByteArray());
        // One byte too many, then one too few, then the right length with different content.
        assertThrows(IOException.class, () -> release.copyVerified(stream("abcd"), new ByteArrayOutputStream()));
        assertThrows(IOException.class, () -> release.copyVerified(stream("ab"), new ByteArrayOutputStream()));
        assertThrows(IOException.class, () -> release.copyVerified(stream("abd"), new ByteArrayOutputStream()));
    }

    @Test
    public void verifyIdentityComparesArchiveWithReleaseAndInstallation() throws IOException {
        UpdateRelease release = new UpdateRelease("io.solvedex.replay.tv", 16, "1.1.0", 26, 1, SHA);
        byte[][] key = {{1}, {2}};
        // Key sets match regardless of order, and the fourth argument 35 is accepted.
        release.verifyIdentity("io.solvedex.replay.tv", 16, 26, 35, key, new byte[][] {{2}, {1}});
        assertThrows(IOException.class, () -> release.verifyIdentity("io.solvedex.other", 16, 26, 35, key, key));
        assertThrows(IOException.class, () -> release.verifyIdentity("io.solvedex.replay.tv", 17, 26, 35, key, key));
        assertThrows(IOException.class, () -> release.verifyIdentity("io.solvedex.replay.tv", 16, 27, 35, key, key));
        // A fourth argument of 25 is below the release's minimum SDK of 26.
        assertThrows(IOException.class, () -> release.verifyIdentity("io.solvedex.replay.tv", 16, 26, 25, key, key));
        assertThrows(IOException.class, () -> release.verifyIdentity("io.solvedex.replay.tv", 16, 26, 35, null, key));
        assertThrows(IOException.class, () -> release.verifyIdentity("io.solvedex.replay.tv", 16, 26, 35, key, null));
        // Two empty key sets are rejected rather than matching.
        assertThrows(IOException.class, () -> release.verifyIdentity("io.solvedex.replay.tv", 16, 26, 35,
                new byte[0][], new byte[0][]));
        // A subset of the keys, then a set with one differing key, both fail.
        assertThrows(IOException.class, () -> release.verifyIdentity("io.solvedex.replay.tv", 16, 26, 35,
                key, new byte[][] {{1}}));
        assertThrows(IOException.class, () -> release.verifyIdentity("io.solvedex.replay.tv", 16, 26, 35,
                key, new byte[][] {{1}, {3}}));
    }

    private static ByteArrayInputStream stream(String text) {
        // US-ASCII keeps one byte per character, so "abc" is three bytes, matching the size of 3.
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.US_ASCII));
    }
}
