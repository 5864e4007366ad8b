/*
 * Opens a chunked transfer, giving the id, type byte, chunk count, total size in bytes, a label
 * and a timestamp in milliseconds. The receiving ChunkStreamManager starts tracking the transfer
 * on this packet, so it must come before the data and complete packets with the same id; the
 * sender in PurpurForgeMod builds them in that order.
 */
package me.evrevex.purpurac.protocol.packets;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import me.evrevex.purpurac.internal.Packet;
import me.evrevex.purpurac.internal.PacketStreams;

/**
 * Either way: opens a chunked stream transfer.
 */
public class StreamChunkInitPacket implements Packet {
    public static final int PACKET_ID = 7;

    /** The stream carries one gzip-compressed, encoded packet. */
    public static final byte TYPE_COMPRESSED_PACKET = 1;

    private String transferId;
    /**
     * Written as one byte; TYPE_COMPRESSED_PACKET is the only value set in the code shown.
     */
    private byte chunkType;
    /**
     * Equals the size of the chunk list that the sender split.
     */
    private int totalChunks;
    /**
     * The length of the compressed payload, not of the decoded packet.
     */
    private long totalSize;
    private String label;
    /**
     * The sender uses System.currentTimeMillis; the tests use 0.
     */
    private long timestamp;

    public StreamChunkInitPacket() {}

    public StreamChunkInitPacket(String transferId, byte chunkType, int totalChunks, long totalSize, String label, long timestamp) {
        this.transferId = transferId;
        this.chunkType = chunkType;
        this.totalChunks = totalChunks;
        this.totalSize = totalSize;
        this.label = label;
        this.timestamp = timestamp;
    }

    @Override
    public int getPacketId() {
        return PACKET_ID;
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        PacketStreams.writeString(out, transferId);
        out.writeByte(chunkType);
        out.writeInt(totalChunks);
        out.writeLong(totalSize);
        PacketStreams.writeString(out, label);
        out.writeLong(timestamp);
    }

    @Override
    public void read(DataInputStream in) throws IOException {
        transferId = PacketStreams.readString(in);
        chunkType = in.readByte();
        totalChunks = in.readInt();
        totalSize = in.readLong();
        label = PacketStreams.readString(in);
        timestamp = in.readLong();
    }

    public String getTransferId() {
        return transferId;
    }

    public byte getChunkType() {
        return chunkType;
    }

    public int getTotalChunks() {
        return totalChunks;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public String getLabel() {
        return label;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
