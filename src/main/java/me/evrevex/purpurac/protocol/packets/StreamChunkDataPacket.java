/*
 * Carries one slice of a transfer, tagged with the transfer id and a zero-based index so the
 * receiver can place it. The slice is written as a byte array through writeBytes after the id and
 * the index.
 */
package me.evrevex.purpurac.protocol.packets;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import me.evrevex.purpurac.internal.Packet;
import me.evrevex.purpurac.internal.PacketStreams;

/**
 * Either way: one chunk of a stream transfer.
 */
public class StreamChunkDataPacket implements Packet {
    public static final int PACKET_ID = 8;

    private String transferId;
    /**
     * The sender numbers chunks from 0 up to one less than the totalChunks announced in the init
     * packet.
     */
    private int chunkIndex;
    private byte[] data;

    public StreamChunkDataPacket() {}

    public StreamChunkDataPacket(String transferId, int chunkIndex, byte[] data) {
        this.transferId = transferId;
        this.chunkIndex = chunkIndex;
        this.data = data;
    }

    @Override
    public int getPacketId() {
        return PACKET_ID;
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        PacketStreams.writeString(out, transferId);
        out.writeInt(chunkIndex);
        PacketStreams.writeBytes(out, data);
    }

    @Override
    public void read(DataInputStream in) throws IOException {
        transferId = PacketStreams.readString(in);
        chunkIndex = in.readInt();
        data = PacketStreams.readBytes(in);
    }

    public String getTransferId() {
        return transferId;
    }

    public int getChunkIndex() {
        return chunkIndex;
    }

    public byte[] getData() {
        return data;
    }
}
