package io.solvedex.replay.tv;

import static org.junit.Assert.assertThrows;

import java.io.IOException;

import org.junit.Test;

public final class UpdateReleaseTest {
    private static final String SHA = "0123456789abcdef".repeat(4);

    @Test
    public void constructorRejectsEachInvalidField() throws IOException {
        new UpdateRelease("io.solvedex.replay.tv", 1, "1.1.0-beta+2", 26, UpdateRelease.MAX_APK_BYTES, SHA);
        assertThrows(IOException.class, () -> new UpdateRelease("io.solvedex.replay", 16, "1.1.0", 26, 1, SHA));
        assertThrows(IOException.class, () -> new UpdateRelease("io.solvedex.replay.tv", 0, "1.1.0", 26, 1, SHA));
        assertThrows(IOException.class, () -> new UpdateRelease("io.solvedex.replay.tv", 16, null, 26, 1, SHA));
        assertThrows(IOException.class, () -> new UpdateRelease("io.solvedex.replay.tv", 16, ".1", 26, 1, SHA));
        assertThrows(IOException.class, () -> new UpdateRelease("io.solvedex.replay.tv", 16, "1.1.0", 25, 1, SHA));
        assertThrows(IOException.class, () -> new UpdateRelease("io.solvedex.replay.tv", 16, "1.1.0", 26, 0, SHA));
        assertThrows(IOException.class, () -> new UpdateRelease("io.solvedex.replay.tv", 16, "1.1.0", 26,
                UpdateRelease.MAX_APK_BYTES + 1, SHA));
        assertThrows(IOException.class, () -> new UpdateRelease("io.solvedex.replay.tv", 16, "1.1.0", 26, 1, SHA.toUpperCase()));
    }
}
