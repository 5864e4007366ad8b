/*
 * Records one thread seen by the thread scan: its name, state, call stack text and whether it
 * matched a pattern. It is serialized as three strings and a boolean, in the order that read
 * expects.
 */
package me.evrevex.purpurac.internal;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ThreadEntry {
	private String name;
	private String state;
	private String callStack;
	/**
	 * Set for a thread whose name contains a requested pattern, as the thread test checks.
	 */
	private boolean suspicious;

	public ThreadEntry() {
	}

	public ThreadEntry(String name, String state, String callStack, boolean suspicious) {
		this.name = name;
		this.state = state;
		this.callStack = callStack;
		this.suspicious = suspicious;
	}

	/**
	 * Three strings and then a 1-byte flag; read mirrors this order.
	 */
	public void write(DataOutputStream dos) throws IOException {
		PacketStreams.writeString(dos, name);
		PacketStreams.writeString(dos, state);
		PacketStreams.writeString(dos, callStack);
		dos.writeBoolean(suspicious);
	}

	public static ThreadEntry read(DataInputStream dis) throws IOException {
		ThreadEntry e = new ThreadEntry();
		e.name = PacketStreams.readString(dis);
		e.state = PacketStreams.readString(dis);
		e.callStack = PacketStreams.readString(dis);
		e.suspicious = dis.readBoolean();
		return e;
	}

	public String getName() {
		return name;
	}

	public String getState() {
		return state;
	}

	public String getCallStack() {
		return callStack;
	}

	public boolean isSuspicious() {
		return suspicious;
	}

	@Override
	public String toString() {
		return "ThreadEntry{" + "name='" + name + '\'' + ", state='" + state + '\'' + ", callStack='" + callStack + '\'' + ", suspicious=" + suspicious + '}';
	}
}
