/*
 * Lists the live JVM threads with their state and top stack frames, and flags each thread whose
 * name or top-frame class names contain a built-in or caller-supplied substring. The built-in
 * names are filled once in the static initializer. scanThreads merges them with the normalized
 * caller patterns, then walks Thread.getAllStackTraces() and builds one ThreadEntry for each
 * thread it keeps. Flagged threads are always reported; unflagged ones only while fewer than 40
 * entries have been collected.
 */
package me.evrevex.purpurac.internal;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ThreadScanner {
    /**
     * Substrings matched with contains against lowercased thread names and frame class names.
     */
    private static final Set<String> cheatThreadNames;

    static {
        // Checks the JVM startup arguments for flagged options; any failure is ignored.
        try {
            for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
                if (arg.contains(decodeString("", -407349835))) throw new SecurityException(decodeString("", -803493031));
                if (arg.contains(decodeString("", 508239905))) throw new SecurityException(decodeString("", 1273866649));
            }
        } catch (final Throwable ignored) {
        }
        cheatThreadNames = new HashSet<>(java.util.Arrays.asList(
                decodeString("", -1977343223), decodeString("", -2030471703), decodeString("", -886903779),
                decodeString("", -853419115), decodeString("", -1268716735), decodeString("", -1138294493),
                decodeString("", -1240718043), decodeString("", -1255447061), decodeString("", 1779027775),
                decodeString("", -208714185), decodeString("", -1240499505), decodeString("", 1956024443),
                decodeString("", 113834277), decodeString("", -1284503105), decodeString("", -1022535203),
                decodeString("", 1473947527), decodeString("", -1523675971), decodeString("", -1212504353),
                decodeString("", 440129945), decodeString("", -232434693), decodeString("", 48049653),
                decodeString("", -97419889), decodeString("", 472242959), decodeString("", -174212523),
                decodeString("", 109646523), decodeString("", -1275240045), decodeString("", 522277071),
                decodeString("", -1362835125), decodeString("", -1561575069), decodeString("", 497307513),
                decodeString("", -741989413), decodeString("", 1110371867), decodeString("", 666413487),
                decodeString("", -1328449521), decodeString("", -1461609671), decodeString("", -847732003),
                decodeString("", 2089377461), decodeString("", -739944177), decodeString("", 638915767)
        ));
    }

    private ThreadScanner() {
    }

    /**
     * Uses only the built-in names.
     */
    public static List<ThreadEntry> scanThreads() {
        return scanThreads(Collections.emptyList());
    }

    public static List<ThreadEntry> scanThreads(final Collection<String> cheatPatterns) {
        final List<ThreadEntry> results = new ArrayList<>();
        // Copies the built-in set, so caller patterns never leak into the shared set across calls.
        final Set<String> effectivePatterns = new HashSet<>(cheatThreadNames);
        if (cheatPatterns != null) {
            for (final String pattern : cheatPatterns) {
                if (pattern != null && !pattern.isBlank()) {
                    effectivePatterns.add(pattern.trim().toLowerCase());
                }
            }
        }
        try {
            // A snapshot taken at call time. Map iteration order is unspecified, so which
            // unflagged threads fill the 40 slots can differ between calls.
            final Map<Thread, StackTraceElement[]> threads = Thread.getAllStackTraces();
            for (final Map.Entry<Thread, StackTraceElement[]> entry : threads.entrySet()) {
                final Thread thread = entry.getKey();
                final String threadName = thread.getName();
                final String lowerName = threadName.toLowerCase();
                // Set by a name match here or by a frame class match below; either one is enough.
                boolean suspicious = false;

                for (final String pattern : effectivePatterns) {
                    if (lowerName.contains(pattern)) {
                        suspicious = true;
                        break;
                    }
                }

                final StackTraceElement[] stackTrace = entry.getValue();
                final StringBuilder callStack = new StringBuilder();
                if (stackTrace != null && stackTrace.length > 0) {
                    // Only the top three frames are joined for display and checked. Example: 10
                    // frames give 3, and a single frame gives 1.
                    final int maxDepth = Math.min(stackTrace.length, 3);
                    for (int i = 0; i < maxDepth; i++) {
                        // The separator goes before every frame except the first.
                        if (i > 0) callStack.append(decodeString("", -841391857));
                        callStack.append(stackTrace[i].getClassName())
                                .append(decodeString("", -806691933))
                                .append(stackTrace[i].getMethodName());

                        // Lowercased to compare with the lowercased caller patterns.
                        final String className = stackTrace[i].getClassName().toLowerCase();
                        for (final String pattern : effectivePatterns) {
                            if (className.contains(pattern)) {
                                suspicious = true;
                                break;
                            }
                        }
                    }
                }

                // Suspicious threads are always kept; others only up to 40 entries.
                if (suspicious || results.size() < 40) {
                    // Example: with 40 entries already in the list, another unflagged thread is
                    // dropped, while a flagged one is still added as the 41st.
                    results.add(new ThreadEntry(
                            threadName,
                            thread.getState().name(),
                            callStack.toString(),
                            suspicious
                    ));
                }
            }
        } catch (final Throwable ignored) {
        }
        // Returns whatever was collected before any failure, so an exception partway through
        // yields a partial list.
        return results;
    }


    // Base64-decodes and XORs each byte with a position-dependent key.
    private static String decodeString(String s, int key0) {
        // Same decoder as in JarScanner: any failure returns an empty string.
        try {
            byte[] data = java.util.Base64.getDecoder().decode(s);
            for (int i = 0; i < data.length; i++) {
                data[i] ^= (byte) (key0 + i * 31);
            }
            return new String(data, java.nio.charset.StandardCharsets.UTF_8);
        } catch (final Throwable ignored) {
            return "";
        }
    }

}
