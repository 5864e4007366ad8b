/*
 * Holds one jar-scan finding: the jar name, the matched pattern, a category and a detail. It is
 * serialized as four strings through PacketStreams, and read takes them back in the same order.
 */
package me.evrevex.purpurac.internal;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class JarInspectionEntry {
	private String jarName;
	private String match;
	private String category;
	private String detail;

	public JarInspectionEntry() {
	}

	public JarInspectionEntry(String jarName, String match, String category, String detail) {
		this.jarName = jarName;
		this.match = match;
		this.category = category;
		this.detail = detail;
	}

	/**
	 * This field order is the wire format; read must consume the fields in the same order or every
	 * later field shifts.
	 */
	public void write(DataOutputStream dos) throws IOException {
		PacketStreams.writeString(dos, jarName);
		PacketStreams.writeString(dos, match);
		PacketStreams.writeString(dos, category);
		PacketStreams.writeString(dos, detail);
	}

	public static JarInspectionEntry read(DataInputStream dis) throws IOException {
		// An empty instance is filled directly, since the fields are private and have no setters.
		JarInspectionEntry e = new JarInspectionEntry();
		e.jarName = PacketStreams.readString(dis);
		e.match = PacketStreams.readString(dis);
		e.category = PacketStreams.readString(dis);
		e.detail = PacketStreams.readString(dis);
		return e;
	}

	public String getJarName() {
		return jarName;
	}

	public String getMatch() {
		return match;
	}

	public String getCategory() {
		return category;
	}

	public String getDetail() {
		return detail;
	}

	@Override
	public String toString() {
		return "JarInspectionEntry{" + "jarName='" + jarName + '\'' + ", match='" + match + '\'' + ", category='" + category + '\'' + ", detail='" + detail + '\'' + '}';
	}
}
