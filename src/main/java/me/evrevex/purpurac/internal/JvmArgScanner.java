/*
 * Collects, on request, JVM startup arguments, class names and system properties that match a set
 * of encoded markers, and returns them as AgentEntry records tagged with a category string.
 * scanInputArguments walks the RuntimeMXBean input arguments through three mutually exclusive
 * branches, then probes two candidate classes, then scans system property names. Every marker and
 * category string comes from decodeString. Each stage is wrapped so an error ends only that stage
 * or the scan, and the entries gathered so far are returned; neither public method lets an
 * exception reach its caller.
 */
package me.evrevex.purpurac.internal;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Inspects the JVM's input arguments, a few candidate classes and the
 * system properties, and reports matching entries.
 */

@SuppressWarnings("unused")
public final class JvmArgScanner {

    private JvmArgScanner() {
    }

    static {
        // a match throws, but the surrounding catch swallows it
        try {
            // Runs once when the class is initialized, before either public method executes;
            // because every Throwable is caught, class initialization never fails because of this
            // check.
            RuntimeMXBean rt = ManagementFactory.getRuntimeMXBean();
            List<String> args = rt.getInputArguments();
            for (String arg : args) {
                if (arg.contains(decodeString("", -995324135))) {
                    throw new SecurityException(decodeString("", -217091595));
                }
                if (arg.contains(decodeString("", 1029700237))) {
                    throw new SecurityException(decodeString("", 1761178421));
                }
            }
        } catch (Throwable t) {
        }
    }

    /**
     * On any failure of the management bean this returns an empty mutable list instead of
     * propagating the error.
     */
    public static List<String> getInputArguments() {
        try {
            RuntimeMXBean rt = ManagementFactory.getRuntimeMXBean();
            List<String> args = rt.getInputArguments();
            // copy of the JVM's argument list
            return new ArrayList<>(args);
        } catch (Throwable t) {
            return new ArrayList<>();
        }
    }

    public static List<AgentEntry> scanInputArguments() {
        List<AgentEntry> entries = new ArrayList<>();

        try {
            RuntimeMXBean rt = ManagementFactory.getRuntimeMXBean();
            List<String> args = rt.getInputArguments();
            for (String arg : args) {
                if (arg == null) continue;
                // Matching uses the lower-cased argument, but every substring below is cut from
                // the original arg, so path and name case are preserved.
                String la = arg.toLowerCase();

                // prefixed argument: path, optionally followed by =options
                if (la.startsWith(decodeString("", -675233957))) {
                    String after = arg.substring(decodeString("", -675233957).length()).trim();
                    // remove optional =options
                    String jarPath = after;
                    // The first '=' separates the path from its options, e.g. a remainder of
                    // "a.jar=debug" gives jarPath "a.jar".
                    int eq = after.indexOf('=');
                    if (eq != -1) jarPath = after.substring(0, eq).trim();

                    // strip surrounding delimiters if present
                    if ((jarPath.startsWith(decodeString("", 1288672197)) && jarPath.endsWith(decodeString("", 1288672197))) || (jarPath.startsWith(decodeString("", 1288671885)) && jarPath.endsWith(decodeString("", 1288671885)))) {
                        // The length guard keeps substring(1, length - 1) valid when a single
                        // character both starts and ends the string.
                        if (jarPath.length() >= 2)
                            jarPath = jarPath.substring(1, jarPath.length() - 1).trim();
                    }

                    String displayName = null;
                    try {
                        File f = new File(jarPath);
                        // getName keeps the last path segment, e.g. "/opt/libs/a.jar" gives
                        // "a.jar"; the manual slash search in the catch runs only if File
                        // construction throws.
                        displayName = f.getName();
                    } catch (Throwable ignored) {
                        // If File conversion fails, try to extract basename manually
                        int slash = Math.max(jarPath.lastIndexOf('/'), jarPath.lastIndexOf('\\'));
                        displayName = (slash != -1 && slash < jarPath.length() - 1) ? jarPath.substring(slash + 1) : jarPath;
                    }

                    // Determine main class from the jar's manifest
                    String mainClass = null;
                    // Runs only when the path names an existing regular file; three manifest
                    // attributes are tried in order and the first non-blank value, trimmed, wins.
                    try {
                        File jf = new File(jarPath);
                        if (jf.exists() && jf.isFile()) {
                            try (JarFile jar = new JarFile(jf)) {
                                Manifest mf = jar.getManifest();
                                if (mf != null) {
                                    Attributes attrs = mf.getMainAttributes();
                                    if (attrs != null) {
                                        String mc = attrs.getValue(decodeString("", 9945901));
                                        if (mc != null && !mc.isBlank()) mainClass = mc.trim();
                                        if (mainClass == null) {
                                            String aa = attrs.getValue(decodeString("", -1688033505));
                                            if (aa != null && !aa.isBlank()) mainClass = aa.trim();
                                        }
                                        if (mainClass == null) {
                                            String cp = attrs.getValue(decodeString("", 1985138401));
                                            if (cp != null && !cp.isBlank()) mainClass = cp.trim();
                                        }
                                    }
                                }
                                // fallback: look for a known entry inside the jar
                                if (mainClass == null) {
                                    // When no attribute supplied a name, the presence of one
                                    // specific entry in the jar sets mainClass to a fixed decoded
                                    // class name.
                                    if (jar.getJarEntry(decodeString("", -1392748711)) != null) {
                                        mainClass = decodeString("", 1801328629);
                                    }
                                }
                            }
                        }
                    } catch (Throwable ignoredEx) {
                        // best-effort only
                    }

                    // If still null but the file name matches, try to load the class
                    if (mainClass == null && displayName != null) {
                        // Only for one decoded file name, compared case-insensitively: first tries
                        // the system class loader without initializing the class, then plain
                        // Class.forName, which does initialize it, and if both fail still records
                        // the fixed name.
                        if (displayName.equalsIgnoreCase(decodeString("", 1720303145))) {
                            try {
                                Class<?> c = Class.forName(decodeString("", 1801328629), false, ClassLoader.getSystemClassLoader());
                                if (c != null) mainClass = c.getName();
                            } catch (Throwable ignoredEx) {
                                try {
                                    Class<?> c = Class.forName(decodeString("", 1801328629));
                                    if (c != null) mainClass = c.getName();
                                } catch (Throwable ignored2) {
                                    mainClass = decodeString("", 1801328629);
                                }
                            }
                        }
                    }

                    // Each argument matching this branch yields exactly one entry, even when no
                    // name or main class could be found; continue keeps it out of the later
                    // branches.
                    entries.add(new AgentEntry(arg, decodeString("", -757415093), mainClass, displayName));
                    continue;
                }

                // name after ':', optionally followed by =options
                if (la.startsWith(decodeString("", 1728548623)) || la.startsWith(decodeString("", 405477503))) {
                    // Takes the text after the first ':' of the original argument, so "x:lib=opt"
                    // gives libName "lib".
                    String after = arg.substring(arg.indexOf(':') + 1).trim();
                    int eq = after.indexOf('=');
                    String libName = eq == -1 ? after : after.substring(0, eq).trim();

                    entries.add(new AgentEntry(arg, decodeString("", 1676590717), null, libName));
                    continue;
                }

                // any other argument containing one of the hints
                if (la.contains(decodeString("", 1273014545)) || la.contains(decodeString("", 668805257)) || la.contains(decodeString("", 1239751505))) {
                    // This branch records only the raw argument and its category, with no main
                    // class or display name.
                    entries.add(new AgentEntry(arg, decodeString("", 702874723), null, null));
                }
            }

            // Probe candidate class names through this class's loader without initializing them
            String[] candidates = new String[]{decodeString("", -1411893735), decodeString("", -1345307365)};

            for (String cls : candidates) {
                try {
                    // A found class adds one entry whose raw text is the candidate name; every
                    // failure is swallowed per candidate, so one failing probe does not stop the
                    // other.
                    Class<?> c = Class.forName(cls, false, JvmArgScanner.class.getClassLoader());
                    if (c != null) {
                        entries.add(new AgentEntry(cls, decodeString("", -207312331), c.getName(), null));
                    }
                } catch (ClassNotFoundException ignored) {
                    // ignore
                } catch (Throwable ignored) {
                    // ignore
                }
            }

            // Best-effort, read-only scan of system property names
            try {
                java.util.Properties props = System.getProperties();
                // Keys match by lower-cased substring or exact lower-cased equality; the value is
                // read again at this point, so a property removed in the meantime is stored as
                // "key=null".
                for (String key : props.stringPropertyNames()) {
                    String lk = key.toLowerCase();
                    if (lk.contains(decodeString("", 45895399)) || lk.equals(decodeString("", -1372496215))) {
                        entries.add(new AgentEntry(key + "=" + System.getProperty(key), decodeString("", -526773367), null, null));
                    }
                }
            } catch (Throwable ignored) {
            }

        } catch (Throwable t) {
            // Best-effort only; on any error return what we have
        }

        return entries;
    }

    /**
     * XORs each Base64-decoded byte with key + i * 31, keeping the low 8 bits, then reads the
     * result as UTF-8; e.g. with key 10, byte 0 is masked with 10 and byte 2 with 72. Any error
     * returns "".
     */
    private static String decodeString(String b64, int key) {
        try {
            byte[] raw = Base64.getDecoder().decode(b64);
            for (int i = 0; i < raw.length; i++) {
                raw[i] = (byte) (raw[i] ^ (key + i * 31));
            }
            return new String(raw, StandardCharsets.UTF_8);
        } catch (Throwable ignored) {
            return "";
        }
    }
}
