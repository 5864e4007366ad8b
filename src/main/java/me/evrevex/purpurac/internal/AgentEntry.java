/*
 * Stores one agent record of four strings and writes it to, or reads it from, a binary stream
 * through PacketStreams. write and read use the same fixed field order: name, reason, main class,
 * jar name. A reader must therefore consume exactly what a writer produced, so any change to the
 * order or count of fields has to be made on both sides.
 */
package me.evrevex.purpurac.internal;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class AgentEntry {
	private String name;
	private String suspiciousReason;
	private String mainClass;
	private String jarName;

	public AgentEntry() {
	}

	public AgentEntry(String name, String suspiciousReason) {
		// Leaves the main class and jar name null, and write passes those nulls straight on to
		// PacketStreams.writeString.
		this(name, suspiciousReason, null, null);
	}

	public AgentEntry(String name, String suspiciousReason, String mainClass, String jarName) {
		this.name = name;
		this.suspiciousReason = suspiciousReason;
		this.mainClass = mainClass;
		this.jarName = jarName;
	}

	public void write(DataOutputStream dos) throws IOException {
		PacketStreams.writeString(dos, name);
		PacketStreams.writeString(dos, suspiciousReason);
		PacketStreams.writeString(dos, mainClass);
		PacketStreams.writeString(dos, jarName);
	}

	/**
	 * Fills a blank instance field by field rather than calling the four-argument constructor,
	 * reading in the same order that write emits.
	 */
	public static AgentEntry read(DataInputStream dis) throws IOException {
		AgentEntry e = new AgentEntry();
		e.name = PacketStreams.readString(dis);
		e.suspiciousReason = PacketStreams.readString(dis);
		e.mainClass = PacketStreams.readString(dis);
		e.jarName = PacketStreams.readString(dis);
		return e;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSuspiciousReason() {
		return suspiciousReason;
	}

	public void setSuspiciousReason(String suspiciousReason) {
		this.suspiciousReason = suspiciousReason;
	}

	public String getMainClass() {
		return mainClass;
	}

	public void setMainClass(String mainClass) {
		this.mainClass = mainClass;
	}

	public String getJarName() {
		return jarName;
	}

	public void setJarName(String jarName) {
		this.jarName = jarName;
	}

	@Override
	public String toString() {
		return "AgentEntry{" + "name='" + name + '\'' + ", suspiciousReason='" + suspiciousReason + '\'' + ", mainClass='" + mainClass + '\'' + ", jarName='" + jarName + '\'' + '}';
	}
}
