/*
 * Implements SnapshotSource by reaching the mod loader only through reflection, with every class
 * and member name produced at run time by decode3. Each reflective chain is wrapped in a catch of
 * Throwable that falls back to a default value rather than failing. getMods walks the loaded mod
 * list, collects each mod's metadata, a SHA-256 of its jar and the jar's size, and passes the same
 * mod-list object to findMainClass. sendPacket hands the bytes to ForgeNetworkingHelper unchanged.
 */
package me.evrevex.purpurac.internal;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import me.evrevex.purpurac.forge.ForgeNetworkingHelper;

public class ReflectiveAgentSource implements SnapshotSource {

	@Override
	public String getServerVersion() {
		return decode3("", -2041168719);
	}

	@Override
	public Path getGameDirectory() {
		try {
			// Resolves a holder class, reads one of its static fields and calls a no-argument
			// method on that value; any failure along the chain, a null field included, yields the
			// fixed fallback path.
			Class<?> holderClass = Class.forName(decode3("", 1675369761));
			Object holder = holderClass.getField(decode3("", -847426139)).get(null);
			return (Path) holder.getClass().getMethod(decode3("", 1297060173)).invoke(holder);
		} catch (Throwable t) {
			return Paths.get(decode3("", 1299587205));
		}
	}

	@Override
	public List<ModEntry> getMods() {
		// A mod whose id, display name or version cannot be read is skipped. Other failed lookups
		// leave defaults in place, and a failure before the loop returns what was gathered so far,
		// possibly nothing.
		List<ModEntry> entries = new ArrayList<>();
		try {
			Class<?> modListClass = Class.forName(decode3("", -1690083729));
			Object modList = modListClass.getMethod(decode3("", 280257765)).invoke(null);
			@SuppressWarnings("unchecked")
			List<Object> mods = (List<Object>) modListClass.getMethod(decode3("", 1231862825)).invoke(modList);

			for (Object mod : mods) {
				String modId;
				String displayName;
				String version;
				try {
					Method getModId = mod.getClass().getMethod(decode3("", -221903735));
					Method getDisplayName = mod.getClass().getMethod(decode3("", 1355017081));
					Method getVersion = mod.getClass().getMethod(decode3("", -426042143));

					modId = (String) getModId.invoke(mod);
					displayName = (String) getDisplayName.invoke(mod);
					// String.valueOf accepts any version object and turns null into the text
					// "null".
					version = String.valueOf(getVersion.invoke(mod));
				} catch (Throwable ignored) {
					continue;
				}

				// Values sent when no jar can be read: an empty hash and name and a size of -1.
				String hash = "";
				String jarName = "";
				long fileSize = -1;

				String description = "";
				List<String> authors = new ArrayList<>();

				try {
					Object desc = mod.getClass().getMethod(decode3("", -1338401515)).invoke(mod);
					if (desc != null) description = desc.toString();
				} catch (Throwable ignored) {
				}

				try {
					Object fileInfo = mod.getClass().getMethod(decode3("", -223111379)).invoke(mod);
					Method getFile = fileInfo.getClass().getMethod(decode3("", 1239761009));
					File jarFile = (File) getFile.invoke(fileInfo);
					// Only a regular file is hashed; a directory or a missing path keeps the
					// defaults.
					if (jarFile != null && jarFile.isFile()) {
						hash = DigestUtil.sha256File(jarFile);
						jarName = jarFile.getName();
						fileSize = jarFile.length();
					}
				} catch (Throwable ignored) {
				}

				String mainClass = findMainClass(modId, modList, modListClass);

				ModEntry e = new ModEntry(modId, displayName, version, hash, description, authors, jarName, fileSize);
				e.setMainClass(mainClass);
				e.setSubMod(false);
				e.setParentModId("");

				entries.add(e);
			}

		} catch (Throwable ignored) {
		}
		return entries;
	}

	/**
	 * Looks the mod up by id, continues only when the presence check returns TRUE, then takes the
	 * container's instance and reports its runtime class name. An absent lookup, a null instance
	 * or any reflective failure gives "".
	 */
	private String findMainClass(String modId, Object modListObj, Class<?> modListClass) {
		try {
			Object lookup = modListClass.getMethod(decode3("", 269540859), String.class).invoke(modListObj, modId);
			Method isPresent = lookup.getClass().getMethod(decode3("", -270320531));
			// Boolean.TRUE.equals treats a null or non-Boolean result as absent instead of failing
			// on unboxing.
			if (!Boolean.TRUE.equals(isPresent.invoke(lookup))) {
				return "";
			}

			Object container = lookup.getClass().getMethod(decode3("", -1398191081)).invoke(lookup);

			Object instance = container.getClass().getMethod(decode3("", -1876669691)).invoke(container);

			return (instance != null) ? instance.getClass().getName() : "";
		} catch (Throwable ignored) {
			return "";
		}
	}

	@Override
	public void sendPacket(byte[] data) {
		ForgeNetworkingHelper.sendPacket(data);
	}

	@Override
	public String getVersion() {
		try {
			Class<?> registryClass = Class.forName(decode3("", 591358543));
			Object registry = registryClass.getMethod(decode3("", -1463267131)).invoke(null);
			Object lookup = registryClass.getMethod(decode3("", 342999337), String.class).invoke(registry, decode3("", -1996843295));

			Method isPresent = lookup.getClass().getMethod(decode3("", -343793473));
			if (Boolean.TRUE.equals(isPresent.invoke(lookup))) {
				Object holder = lookup.getClass().getMethod(decode3("", -1463267131)).invoke(lookup);
				Object details = holder.getClass().getMethod(decode3("", -699887639)).invoke(holder);
				Object verObj = details.getClass().getMethod(decode3("", 1592207553)).invoke(details);
				if (verObj != null) return String.valueOf(verObj);
			}
		} catch (Throwable ignored) {
			// A failure here and an absent or null version both end with the same fixed default.
			return decode3("", 1954333543);
		}
		return decode3("", 1954333543);
	}

	/**
	 * Base64-decodes b64, XORs byte i with the low eight bits of k + i*31, and reads the result as
	 * UTF-8; any error returns "". For example, k = 5 gives masks 5, 36 and 67 for the first three
	 * bytes.
	 */
	private static String decode3(String b64, int k) {
		try {
			byte[] d = java.util.Base64.getDecoder().decode(b64);
			for (int i = 0; i < d.length; i++) d[i] ^= (k + i * 31);
			return new String(d, java.nio.charset.StandardCharsets.UTF_8);
		} catch (Throwable e) {
			return "";
		}
	}
}
