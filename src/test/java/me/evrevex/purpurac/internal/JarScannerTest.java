/*
 * Tests JarScanner.scanDirectory on jars built inside a temporary folder. writeJar creates jars
 * whose entry names the test chooses, scanDirectory is given the root, a folder name, optional
 * target jar names and patterns, and jarsMatching reduces the results to the sorted names of jars
 * reported for one pattern. The cases cover how patterns are normalised, one report per jar and
 * the narrowing to target jars.
 */
package me.evrevex.purpurac.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class JarScannerTest {

    /**
     * Each entry holds a single byte, since these tests depend only on entry names; being public
     * and static, it can be reused from other test classes.
     */
    public static void writeJar(Path jar, String... entries) throws IOException {
        try (OutputStream file = Files.newOutputStream(jar); JarOutputStream out = new JarOutputStream(file)) {
            for (String entry : entries) {
                out.putNextEntry(new JarEntry(entry));
                out.write(1);
                out.closeEntry();
            }
        }
    }

    /**
     * Sorting makes the comparison independent of the order in which jars were scanned.
     */
    private static List<String> jarsMatching(List<JarInspectionEntry> results, String match) {
        return results.stream().filter(e -> match.equals(e.getMatch())).map(JarInspectionEntry::getJarName).sorted().collect(Collectors.toList());
    }

    @Test
    void customPatternIsReportedOncePerJar(@TempDir Path root) throws IOException {
        Path mods = Files.createDirectory(root.resolve("mods"));
        writeJar(mods.resolve("a.jar"), "x/ZzqPatternOne.class", "x/zzqpattern/Two.class", "x/Clean.class");
        writeJar(mods.resolve("b.jar"), "y/zzqpatternThree.class");

        // " ZzqPattern " comes back as "zzqpattern", so the pattern is trimmed and lowercased, and
        // names match regardless of case. a.jar has two matching entries yet is listed once, and
        // b.jar once. A null target list scans every jar in the folder.
        List<JarInspectionEntry> results = JarScanner.scanDirectory(root, "mods", null, List.of(" ZzqPattern "));
        assertEquals(List.of("a.jar", "b.jar"), jarsMatching(results, "zzqpattern"));
    }

    @Test
    void targetJarsLeaveOutOtherJars(@TempDir Path root) throws IOException {
        Path mods = Files.createDirectory(root.resolve("mods"));
        writeJar(mods.resolve("a.jar"), "x/zzqpattern.class");
        writeJar(mods.resolve("b.jar"), "y/zzqpattern.class");

        // The target "A.jar" still selects a.jar despite the case difference, so b.jar's match is
        // left out.
        List<JarInspectionEntry> results = JarScanner.scanDirectory(root, "mods", List.of("A.jar"), List.of("zzqpattern"));
        assertEquals(List.of("a.jar"), jarsMatching(results, "zzqpattern"));
    }
}
