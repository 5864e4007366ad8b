package me.evrevex.purpurac.internal;

/**
 * Receives the raw bytes of each packet that arrives on the channel.
 */
public interface PacketListener {
    void handlePacket(byte[] data);
}
