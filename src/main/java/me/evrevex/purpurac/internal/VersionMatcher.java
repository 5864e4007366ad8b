/*
 * Decides whether a version string satisfies any range expression in a list, and provides the
 * ordering of versions behind that decision. matchesAny trims and filters the list and passes each
 * range to matches. matches tries its forms in a fixed order: a fixed any-match value, exact text,
 * a prefix form ending in a marker, a two-bound form parsed by rangePattern, a form split at a
 * separator, a single-operator form parsed by operatorPattern, and finally plain equality.
 * compareVersions turns both sides into Version objects (integer parts plus a suffix) through
 * parseVersion and orders them with compareWith. Both patterns are compiled once, when the class
 * loads.
 */
package me.evrevex.purpurac.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class VersionMatcher {
	private static final Pattern rangePattern = Pattern.compile(decode2("", -1712623631));
	private static final Pattern operatorPattern = Pattern.compile(decode2("", -1089094857));

	private VersionMatcher() {
	}

	/**
	 * A null or empty range list allows every version. A blank or null version matches only when
	 * some range equals one of two fixed any-match values. Otherwise each non-null, non-blank
	 * range is trimmed and tried in list order until one matches.
	 */
	public static boolean matchesAny(String version, List<String> allowedRanges) {
		if (allowedRanges == null || allowedRanges.isEmpty()) return true;
		if (version == null || version.isBlank()) {
			for (String range : allowedRanges) {
				if (decode2("", -2106138065).equals(range) || decode2("", -2109703391).equalsIgnoreCase(range)) return true;
			}
			return false;
		}
		String cleanVersion = version.trim();
		for (String range : allowedRanges) {
			if (range == null) continue;
			String cleanRange = range.trim();
			if (cleanRange.isEmpty()) continue;
			if (matches(cleanVersion, cleanRange)) return true;
		}
		return false;
	}

	public static boolean matches(String version, String range) {
		// The first form that applies decides the result. A range accepted by rangePattern returns
		// at once and never reaches the split or operator checks.
		if (range.equals(decode2("", 1966227867)) || range.equalsIgnoreCase(decode2("", 1963251861))) return true;

		if (version.equalsIgnoreCase(range)) return true;

		if (range.endsWith(decode2("", 1966227867))) {
			// Drops the last character and compares the rest as a case-insensitive prefix; a
			// failed prefix check falls through to the later forms instead of returning false.
			String prefix = range.substring(0, range.length() - 1);
			if (version.toLowerCase(Locale.ROOT).startsWith(prefix.toLowerCase(Locale.ROOT))) return true;
		}

		Matcher rm = rangePattern.matcher(range);
		if (rm.matches()) {
			String lowOp = rm.group(1);
			String lowVal = rm.group(2).trim();
			String highVal = rm.group(3).trim();
			String highOp = rm.group(4);

			boolean lowOk = true;
			// An empty bound leaves that side open. Groups 1 and 4 choose inclusive or exclusive
			// comparison: with an inclusive low bound of 1.2, version 1.2 gives cmp 0 and passes,
			// while an exclusive bound rejects it.
			if (!lowVal.isEmpty()) {
				int cmp = compareVersions(version, lowVal);
				lowOk = decode2("", 1966230191).equals(lowOp) ? cmp >= 0 : cmp > 0;
			}
			boolean highOk = true;
			if (!highVal.isEmpty()) {
				int cmp = compareVersions(version, highVal);
				highOk = decode2("", 1966230265).equals(highOp) ? cmp <= 0 : cmp < 0;
			}
			return lowOk && highOk;
		}

		if (range.contains(decode2("", 1965059415))) {
			// Splits only at the first separator, and both ends are inclusive, so a version equal
			// to either bound matches.
			String[] parts = range.split(decode2("", 1965059415), 2);
			if (parts.length == 2) {
				String low = parts[0].trim();
				String high = parts[1].trim();
				return compareVersions(version, low) >= 0 && compareVersions(version, high) <= 0;
			}
		}

		Matcher om = operatorPattern.matcher(range);
		if (om.matches()) {
			String op = om.group(1);
			String val = om.group(2).trim();
			int cmp = compareVersions(version, val);
			// An operator that the pattern accepts but none of these checks names makes the range
			// fail.
			if (op.equals(decode2("", 1966299411))) return cmp >= 0;
			if (op.equals(decode2("", 1966297645))) return cmp <= 0;
			if (op.equals(decode2("", 1966231423))) return cmp > 0;
			if (op.equals(decode2("", 1966231333))) return cmp < 0;
			if (op.equals(decode2("", 1966300585)) || op.equals(decode2("", 1966231385))) return cmp == 0;
			if (op.equals(decode2("", 1966267173))) return cmp != 0;
			return false;
		}

		try {
			// The last resort treats the whole range as a single version, and any exception counts
			// as no match.
			return compareVersions(version, range) == 0;
		} catch (Throwable ignored) {
			return false;
		}
	}

	public static int compareVersions(String v1, String v2) {
		// Null sorts before any non-null value, and text that is equal ignoring case counts as
		// equal without being parsed.
		if (v1 == null && v2 == null) return 0;
		if (v1 == null) return -1;
		if (v2 == null) return 1;
		if (v1.equalsIgnoreCase(v2)) return 0;
		return parseVersion(v1).compareWith(parseVersion(v2));
	}

	public static Version parseVersion(String version) {
		String v = version.trim();
		// Removes one leading character before parsing, but only when it is one of two fixed
		// values.
		if (v.startsWith(decode2("", -204632325)) || v.startsWith(decode2("", -204631141))) v = v.substring(1).trim();

		String suffix = "";
		int plus = v.indexOf('+');
		if (plus != -1) v = v.substring(0, plus); // build metadata takes no part in the order
		// Everything after the first '-' becomes the suffix. For example, "1.20.1-rc2+build5"
		// loses "+build5" and leaves "1.20.1" with the suffix "rc2".
		int cut = v.indexOf('-');

		if (cut != -1) {
			suffix = v.substring(cut + 1).trim();
			v = v.substring(0, cut);
		}

		List<Integer> parts = new ArrayList<>();
		String[] tokens = v.split(decode2("", -204718801));
		for (String token : tokens) {
			token = token.trim();
			if (token.isEmpty()) continue;
			// A token that is not a plain integer is tried against a digits-then-rest pattern,
			// which adds its number to the parts and offers its remainder as the suffix. A token
			// matching neither counts as 0 and offers itself as the suffix. Only the first suffix
			// found is kept.
			try {
				parts.add(Integer.parseInt(token));
			} catch (NumberFormatException e) {
				// This pattern is compiled again for every non-integer token.
				Matcher dm = Pattern.compile(decode2("", -872443041)).matcher(token);
				if (dm.matches()) {
					parts.add(Integer.parseInt(dm.group(1)));
					if (suffix.isEmpty()) suffix = dm.group(2);
				} else {
					parts.add(0);
					if (suffix.isEmpty()) suffix = token;
				}
			}
		}
		return new Version(parts, suffix);
	}

	/**
	 * Parts are compared numerically position by position, with missing positions read as 0, so
	 * parts [1,2] and [1,2,0] are equal; a tie is then settled by the suffix.
	 */
	public static final class Version implements Comparable<Version> {
		private final List<Integer> parts;
		private final String suffix;

		public Version(List<Integer> parts, String suffix) {
			// Null parts become [0] and a null suffix becomes "", so compareWith never meets null.
			this.parts = parts != null ? parts : List.of(0);
			this.suffix = suffix != null ? suffix.trim() : "";
		}

		public List<Integer> getParts() {
			return parts;
		}

		public String getSuffix() {
			return suffix;
		}

		public int compareWith(Version other) {
			int max = Math.max(parts.size(), other.parts.size());
			for (int i = 0; i < max; i++) {
				int a = i < parts.size() ? parts.get(i) : 0;
				int b = i < other.parts.size() ? other.parts.get(i) : 0;
				if (a != b) return Integer.compare(a, b);
			}
			boolean hasS1 = !suffix.isEmpty();
			boolean hasS2 = !other.suffix.isEmpty();
			if (!hasS1 && hasS2) return 1; // release vs prerelease
			if (hasS1 && !hasS2) return -1;
			// Two suffixes compare as text ignoring case, so "rc10" sorts before "rc2".
			if (hasS1 && hasS2) return suffix.compareToIgnoreCase(other.suffix);
			return 0;
		}

		@Override
		public int compareTo(Version o) {
			return compareWith(o);
		}
	}

	/**
	 * Base64-decodes b64, XORs byte i with the low eight bits of k + i*31 and returns UTF-8 text,
	 * or "" on any error.
	 */
	private static String decode2(String b64, int k) {
		try {
			byte[] d = java.util.Base64.getDecoder().decode(b64);
			for (int i = 0; i < d.length; i++) d[i] ^= (k + i * 31);
			return new String(d, java.nio.charset.StandardCharsets.UTF_8);
		} catch (Throwable e) {
			return "";
		}
	}
}
