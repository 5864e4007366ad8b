/*
 * Tests how VersionMatcher orders versions: numeric parts compare as integers, missing trailing
 * parts count as zero, a release outranks any pre-release suffix, and build metadata after '+' is
 * not treated as a pre-release.
 */
package me.evrevex.purpurac.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class VersionMatcherTest {

    /**
     * An empty suffix marks a plain release; the parts are compared in order.
     */
    private static VersionMatcher.Version version(String suffix, Integer... parts) {
        return new VersionMatcher.Version(List.of(parts), suffix);
    }

    @Test
    void numericPartsCompareAsNumbers() {
        // 10 ranks above 9 as a number, though "10" sorts before "9" as text; 1.2.0 equals 1.2.
        assertTrue(version("", 1, 10).compareWith(version("", 1, 9)) > 0);
        assertTrue(version("", 1, 2).compareWith(version("", 1, 2, 1)) < 0);
        assertEquals(0, version("", 1, 2, 0).compareWith(version("", 1, 2)));
    }

    @Test
    void releaseRanksAbovePreRelease() {
        assertTrue(version("", 2, 0).compareWith(version("beta", 2, 0)) > 0);
        assertTrue(version("alpha", 2, 0).compareWith(version("", 2, 0)) < 0);
        // Between two suffixes, alpha ranks below beta.
        assertTrue(version("alpha", 2, 0).compareWith(version("beta", 2, 0)) < 0);
    }

    @Test
    void buildMetadataIsNotAPreRelease() {
        // "+build.5" is ignored, so the two versions compare as equal.
        assertEquals(0, VersionMatcher.compareVersions("1.0.0+build.5", "1.0.0"));
    }
}
