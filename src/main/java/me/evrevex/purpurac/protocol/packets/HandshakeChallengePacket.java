/*
 * Holds a host string, a nonce and a version number and moves them over a byte stream: write emits
 * them as string, long, int, and read consumes them in that same order.
 */
package me.evrevex.purpurac.protocol.packets;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import me.evrevex.purpurac.internal.Packet;
import me.evrevex.purpurac.internal.PacketStreams;

public class HandshakeChallengePacket implements Packet {
    public static final int PACKET_ID = 1;

    private String host;
    private long nonce;
    private int version;

    /**
     * Leaves every field at its default so an instance can be created first and then filled by
     * read.
     */
    public HandshakeChallengePacket() {}

    public HandshakeChallengePacket(String host, long nonce, int version) {
        this.host = host;
        this.nonce = nonce;
        this.version = version;
    }

    @Override
    public int getPacketId() {
        return PACKET_ID;
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        // This order must stay in step with read, since swapping two steps misaligns every later
        // field on the reading side.
        PacketStreams.writeString(out, host);
        out.writeLong(nonce);
        out.writeInt(version);
    }

    @Override
    public void read(DataInputStream in) throws IOException {
        host = PacketStreams.readString(in);
        nonce = in.readLong();
        version = in.readInt();
    }

    public String getHost() {
        return host;
    }

    public long getNonce() {
        return nonce;
    }

    public int getVersion() {
        return version;
    }
}
