/*
 * Tracks one scan as a mutable record shared between threads. Identity, name, version and start
 * time are fixed at construction. Status, progress, result, flags, deadline and attempts are
 * volatile, so each write is seen by other threads, but no method updates several fields together,
 * and a reader may see one field change before another. detail, agents and state never hold null,
 * because their initial values and setters replace null with a default.
 */
package me.evrevex.purpurac.internal;

import java.util.UUID;

public class ScanSession {
	private final UUID id;
	private final String name;
	private final String version;
	private final long startTime;

	private volatile boolean finished;
	private volatile String status;
	private volatile int progress;
	private volatile String state = decode4("", 902815467);

	private volatile String message;

	private volatile ScanReport result;
	private volatile long elapsed;
	private volatile String detail = "";

	/**
	 * getAgents returns this list itself, not a copy, so a caller's changes to it show up here.
	 */
	private volatile java.util.List<ModEntry> agents = new java.util.ArrayList<>();

	private volatile boolean cancelled = false;

	private volatile long deadline = 0;

	private volatile int attempts = 0;

	public ScanSession(UUID id, String name, String version, long startTime) {
		this.id = id;
		this.name = name;
		this.version = version;
		this.startTime = startTime;
		// A new session starts unfinished, at progress 0 and with a fixed initial status.
		this.finished = false;
		this.status = decode4("", -763613215);
		this.progress = 0;
	}

	public UUID getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	public long getStartTime() {
		return startTime;
	}

	public boolean isFinished() {
		return finished;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public ScanReport getResult() {
		return result;
	}

	public void setResult(ScanReport result) {
		this.result = result;
	}

	public long getElapsed() {
		return elapsed;
	}

	public void setElapsed(long elapsed) {
		this.elapsed = elapsed;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		// Null becomes "", so getDetail never returns null.
		this.detail = detail != null ? detail : "";
	}

	public java.util.List<ModEntry> getAgents() {
		return agents;
	}

	public void setAgents(java.util.List<ModEntry> agents) {
		// Null becomes a fresh empty list, so getAgents never returns null.
		this.agents = agents != null ? agents : new java.util.ArrayList<>();
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	public long getDeadline() {
		return deadline;
	}

	public void setDeadline(long deadline) {
		this.deadline = deadline;
	}

	public int getAttempts() {
		return attempts;
	}

	public void setAttempts(int attempts) {
		this.attempts = attempts;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		// Null is replaced by a fixed default from decode4.
		this.state = state != null ? state : decode4("", 665437651);
	}

	/**
	 * Base64-decodes b64, XORs byte i with the low eight bits of k + i*31 and returns UTF-8 text,
	 * or "" on any error.
	 */
	private static String decode4(String b64, int k) {
		try {
			byte[] d = java.util.Base64.getDecoder().decode(b64);
			for (int i = 0; i < d.length; i++) d[i] ^= (k + i * 31);
			return new String(d, java.nio.charset.StandardCharsets.UTF_8);
		} catch (Throwable e) {
			return "";
		}
	}
}
