package me.evrevex.purpurac.internal;

/**
 * The result of a {@link ScanSession}.
 */
public class ScanReport {
}
