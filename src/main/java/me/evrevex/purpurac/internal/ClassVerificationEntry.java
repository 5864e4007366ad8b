/*
 * Carries one class's verification result (class name, status and details) and writes or reads it
 * as three strings in that order through PacketStreams, so write and read must change together.
 * The type exposes only getters, so an entry built by the constructor or by read is not changed
 * through it.
 */
package me.evrevex.purpurac.internal;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ClassVerificationEntry {
	private String className;
	private String status;
	private String details;

	public ClassVerificationEntry() {
	}

	public ClassVerificationEntry(String className, String status, String details) {
		this.className = className;
		this.status = status;
		this.details = details;
	}

	public void write(DataOutputStream dos) throws IOException {
		PacketStreams.writeString(dos, className);
		PacketStreams.writeString(dos, status);
		PacketStreams.writeString(dos, details);
	}

	/**
	 * Reads the fields in the order write emits them: class name, status, details.
	 */
	public static ClassVerificationEntry read(DataInputStream dis) throws IOException {
		ClassVerificationEntry e = new ClassVerificationEntry();
		e.className = PacketStreams.readString(dis);
		e.status = PacketStreams.readString(dis);
		e.details = PacketStreams.readString(dis);
		return e;
	}

	public String getClassName() {
		return className;
	}

	public String getStatus() {
		return status;
	}

	public String getDetails() {
		return details;
	}

	@Override
	public String toString() {
		return "ClassVerificationEntry{" + "className='" + className + '\'' + ", status='" + status + '\'' + ", details='" + details + '\'' + '}';
	}
}
