/*
 * Describes one mod for the telemetry report: its identity, version, hash, description, authors,
 * jar name and size, plus a main class and a sub-mod link that are set after construction through
 * setters. write and read define the wire layout field by field, with authors as a string list and
 * the size as a long.
 */
package me.evrevex.purpurac.internal;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

public class ModEntry {
	private String modId;
	private String displayName;
	private String version;
	private String hash;
	private String description;
	private List<String> authors;
	private String jarName;
	/**
	 * Written as an 8-byte long.
	 */
	private long fileSize;
	private String mainClass;
	private boolean subMod;
	private String parentModId;

	public ModEntry() {
	}

	/**
	 * The constructor leaves mainClass and parentModId null and subMod false; write still emits
	 * them in that state.
	 */
	public ModEntry(String modId, String displayName, String version, String hash, String description, List<String> authors, String jarName, long fileSize) {
		this.modId = modId;
		this.displayName = displayName;
		this.version = version;
		this.hash = hash;
		this.description = description;
		this.authors = authors;
		this.jarName = jarName;
		this.fileSize = fileSize;
	}

	/**
	 * Eleven fields in this order: five strings, the author list, the jar name, an 8-byte size,
	 * the main class, a 1-byte flag and the parent id. read mirrors this exactly, so a new field
	 * must be added to both methods and to the peer in the same position.
	 */
	public void write(DataOutputStream dos) throws IOException {
		PacketStreams.writeString(dos, modId);
		PacketStreams.writeString(dos, displayName);
		PacketStreams.writeString(dos, version);
		PacketStreams.writeString(dos, hash);
		PacketStreams.writeString(dos, description);
		PacketStreams.writeStringList(dos, authors);
		PacketStreams.writeString(dos, jarName);
		dos.writeLong(fileSize);
		PacketStreams.writeString(dos, mainClass);
		dos.writeBoolean(subMod);
		PacketStreams.writeString(dos, parentModId);
	}

	/**
	 * Restores all eleven fields, including the three that the constructor does not take.
	 */
	public static ModEntry read(DataInputStream dis) throws IOException {
		ModEntry e = new ModEntry();
		e.modId = PacketStreams.readString(dis);
		e.displayName = PacketStreams.readString(dis);
		e.version = PacketStreams.readString(dis);
		e.hash = PacketStreams.readString(dis);
		e.description = PacketStreams.readString(dis);
		e.authors = PacketStreams.readStringList(dis);
		e.jarName = PacketStreams.readString(dis);
		e.fileSize = dis.readLong();
		e.mainClass = PacketStreams.readString(dis);
		e.subMod = dis.readBoolean();
		e.parentModId = PacketStreams.readString(dis);
		return e;
	}

	public String getModId() {
		return modId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getVersion() {
		return version;
	}

	public String getHash() {
		return hash;
	}

	public String getDescription() {
		return description;
	}

	public List<String> getAuthors() {
		return authors;
	}

	public String getJarName() {
		return jarName;
	}

	public long getFileSize() {
		return fileSize;
	}

	public String getMainClass() {
		return mainClass;
	}

	/**
	 * mainClass, subMod and parentModId are the only fields with setters, because the constructor
	 * does not cover them.
	 */
	public void setMainClass(String mainClass) {
		this.mainClass = mainClass;
	}

	public boolean isSubMod() {
		return subMod;
	}

	public void setSubMod(boolean subMod) {
		this.subMod = subMod;
	}

	public String getParentModId() {
		return parentModId;
	}

	public void setParentModId(String parentModId) {
		this.parentModId = parentModId;
	}

	@Override
	public String toString() {
		return "ModEntry{" + "modId='" + modId + '\'' + ", displayName='" + displayName + '\'' + ", version='" + version + '\'' + ", hash='" + hash + '\'' + ", description='" + description + '\'' + ", authors=" + authors + ", jarName='" + jarName + '\'' + ", fileSize=" + fileSize + ", mainClass='" + mainClass + '\'' + ", subMod=" + subMod + ", parentModId='" + parentModId + '\'' + '}';
	}
}
