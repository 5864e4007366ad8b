/*
 * Finds jar archives in a folder under a root path, or takes a single jar, and reports entries
 * whose names match built-in package prefixes, built-in config suffixes or caller-supplied
 * substrings. scanDirectory filters the folder's files by extension and an optional allow-list,
 * then hands each one to scanJarFile, which appends JarInspectionEntry records to a result list
 * shared across all archives. scanJar runs the same per-archive check on one file. The built-in
 * lists are filled once in the static initializer through decodeString and stay fixed for the life
 * of the class. A missing folder or an unreadable archive yields fewer results rather than an
 * error.
 */
package me.evrevex.purpurac.internal;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public final class JarScanner {
    /**
     * Prefixes matched with startsWith against lowercased entry names; each one is reported at
     * most once per archive.
     */
    private static final List<String> cheatPackages;
    /**
     * Suffixes matched with endsWith against lowercased entry names, so a matching config at any
     * directory depth counts.
     */
    private static final List<String> mixinConfigs;

    static {
        // Checks the JVM startup arguments for flagged options; any failure is ignored.
        try {
            for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
                if (arg.contains(decodeString("", -113103345))) throw new SecurityException(decodeString("", -824061725));
                if (arg.contains(decodeString("", 11623323))) throw new SecurityException(decodeString("", 1427624483));
            }
        } catch (final Throwable ignored) {
        }
        // Arrays.asList gives a fixed-size list, so these contents are set here once and cannot
        // grow later.
        cheatPackages = java.util.Arrays.asList(
                decodeString("", 381930371), decodeString("", 508552667), decodeString("", -1891543021),
                decodeString("", 770683529), decodeString("", -1925263647), decodeString("", 870835683),
                decodeString("", -1846887793), decodeString("", 1130856177), decodeString("", 2051524137),
                decodeString("", 226847039), decodeString("", -478991219), decodeString("", 1932907315),
                decodeString("", 1250029869), decodeString("", 725339185), decodeString("", -1385507895),
                decodeString("", 169837525), decodeString("", 1559718507), decodeString("", 321447485),
                decodeString("", -1181382791), decodeString("", -2023547545), decodeString("", 810960433),
                decodeString("", -1621024165), decodeString("", 678785947), decodeString("", 1255417057),
                decodeString("", 1177962207), decodeString("", 663625977), decodeString("", 284126753),
                decodeString("", -1229407735), decodeString("", -690188553), decodeString("", 164475875),
                decodeString("", 856646161), decodeString("", -1855684185), decodeString("", 1634813913),
                decodeString("", 1249270381), decodeString("", -680244051), decodeString("", -1100826319),
                decodeString("", -1133539535), decodeString("", -144920531), decodeString("", -1799362799),
                decodeString("", -1322710983), decodeString("", -593217899)
        );
        mixinConfigs = java.util.Arrays.asList(
                decodeString("", 1386657105), decodeString("", 1751352685), decodeString("", 1630617273),
                decodeString("", -2010508905), decodeString("", 1524996455), decodeString("", 2020955101),
                decodeString("", 2040232051), decodeString("", -1932597939), decodeString("", -71741123),
                decodeString("", 870872135), decodeString("", 863796883), decodeString("", 1406211507)
        );
    }

    /**
     * Holds only static methods, so no instances are made.
     */
    private JarScanner() {
    }

    /**
     * Returns a new list that is empty when root is null, when the resolved folder is missing or
     * is not a directory, or when listing it fails. When targetJars has usable names, only files
     * with those names are scanned, ignoring case and surrounding whitespace.
     */
    public static List<JarInspectionEntry> scanDirectory(
            final Path root,
            final String relativeFolder,
            final Collection<String> targetJars,
            final Collection<String> cheatPatterns) {
        final List<JarInspectionEntry> results = new ArrayList<>();
        if (root == null) {
            return results;
        }
        final File folder = root.resolve(relativeFolder).toFile();
        if (!folder.exists() || !folder.isDirectory()) {
            return results;
        }
        // listFiles returns null on an I/O error, which is treated like an empty folder.
        final File[] files = folder.listFiles();
        if (files == null) {
            return results;
        }
        // Names are trimmed and lowercased to match the lowercased file name; null and blank names
        // are dropped, so a list holding only blanks acts as no filter. Example: "  Foo.JAR "
        // becomes "foo.jar" and matches a file named Foo.jar.
        final Set<String> targetSet = new HashSet<>();
        if (targetJars != null) {
            for (final String target : targetJars) {
                if (target != null && !target.isBlank()) {
                    targetSet.add(target.trim().toLowerCase());
                }
            }
        }
        for (final File file : files) {
            // Subdirectories are skipped, not searched.
            if (!file.isFile()) {
                continue;
            }
            final String fileName = file.getName().toLowerCase();
            if (!fileName.endsWith(decodeString("", 1405913379)) && !fileName.endsWith(decodeString("", 1405467645))) {
                continue;
            }
            // An empty set means every archive with an accepted extension is scanned.
            if (!targetSet.isEmpty() && !targetSet.contains(fileName) && !targetSet.contains(file.getName())) {
                continue;
            }
            // Every archive appends to the same list, in the order listFiles returns, which is not
            // guaranteed to be sorted.
            scanJarFile(file, cheatPatterns, results);
        }
        return results;
    }

    /**
     * Returns an empty list when the file is null, missing or not a regular file.
     */
    public static List<JarInspectionEntry> scanJar(final File jarFile, final Collection<String> cheatPatterns) {
        final List<JarInspectionEntry> results = new ArrayList<>();
        scanJarFile(jarFile, cheatPatterns, results);
        return results;
    }

    /**
     * hitKeys is shared by all three checks, so each distinct key is reported at most once per
     * archive, and a custom pattern equal to a built-in key that already matched is not reported
     * again.
     */
    private static void scanJarFile(
            final File jarFile,
            final Collection<String> cheatPatterns,
            final List<JarInspectionEntry> results) {
        if (jarFile == null || !jarFile.exists() || !jarFile.isFile()) {
            return;
        }
        // Opened without signature verification; try-with-resources closes the archive. If opening
        // or reading fails, the catch stops this archive but keeps the entries it already added.
        try (JarFile jar = new JarFile(jarFile, false)) {
            final Enumeration<JarEntry> entries = jar.entries();
            final Set<String> hitKeys = new HashSet<>();
            while (entries.hasMoreElements()) {
                final JarEntry entry = entries.nextElement();
                // Lowercased once here, so all three checks ignore the case of the entry name.
                final String entryName = entry.getName().toLowerCase();
                for (final String cheatPackage : cheatPackages) {
                    if (!entryName.startsWith(cheatPackage)) {
                        continue;
                    }
                    // add returns false for a key already seen in this archive. Example: entries
                    // "x/a.class" and "x/b.class" under prefix "x/" give one entry, not two.
                    if (!hitKeys.add(cheatPackage)) {
                        continue;
                    }
                    results.add(new JarInspectionEntry(
                            jarFile.getName(),
                            cheatPackage,
                            decodeString("", -1262692689),
                            "Archive contains cheat package: " + cheatPackage
                    ));
                }
                for (final String mixinSuffix : mixinConfigs) {
                    if (!entryName.endsWith(mixinSuffix) && !entryName.equals(mixinSuffix)) {
                        continue;
                    }
                    if (!hitKeys.add(mixinSuffix)) {
                        continue;
                    }
                    results.add(new JarInspectionEntry(
                            jarFile.getName(),
                            mixinSuffix,
                            decodeString("", -1262692689),
                            "Archive contains cheat mixin config: " + mixinSuffix
                    ));
                }
                // Custom patterns are normalized on every entry, because they are not
                // pre-processed before the loop.
                if (cheatPatterns != null) {
                    for (final String pattern : cheatPatterns) {
                        if (pattern == null || pattern.isBlank()) {
                            continue;
                        }
                        final String normalizedPattern = pattern.trim().toLowerCase();
                        // Matches anywhere in the entry path, unlike the prefix check for built-in
                        // packages.
                        if (!entryName.contains(normalizedPattern)) {
                            continue;
                        }
                        if (!hitKeys.add(normalizedPattern)) {
                            continue;
                        }
                        // The third field holds a different value from the one used for built-in
                        // hits.
                        results.add(new JarInspectionEntry(
                                jarFile.getName(),
                                normalizedPattern,
                                decodeString("", 637031957),
                                "Archive matches custom rule: " + normalizedPattern
                        ));
                    }
                }
            }
        } catch (final Throwable ignored) {
        }
    }


    // Base64-decodes and XORs each byte with a position-dependent key.
    private static String decodeString(String s, int key0) {
        // A Base64 error or any other failure returns an empty string instead of throwing.
        try {
            byte[] data = java.util.Base64.getDecoder().decode(s);
            for (int i = 0; i < data.length; i++) {
                // The key for byte i is key0 + 31*i, cut to its low 8 bits. Example: with key0 =
                // 0, byte 2 is XORed with 62.
                data[i] ^= (byte) (key0 + i * 31);
            }
            return new String(data, java.nio.charset.StandardCharsets.UTF_8);
        } catch (final Throwable ignored) {
            return "";
        }
    }

}
