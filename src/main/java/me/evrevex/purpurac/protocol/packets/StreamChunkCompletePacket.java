/*
 * Ends a chunked transfer with its id and the SHA-256 hex of the compressed bytes. The receiver
 * removes the transfer by id, then requires every chunk and a matching checksum before it decodes;
 * otherwise the stream is dropped without a reply.
 */
package me.evrevex.purpurac.protocol.packets;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import me.evrevex.purpurac.internal.Packet;
import me.evrevex.purpurac.internal.PacketStreams;

/**
 * Either way: closes a stream transfer with the SHA-256 hex of its assembled bytes.
 */
public class StreamChunkCompletePacket implements Packet {
    public static final int PACKET_ID = 9;

    private String transferId;
    /**
     * 64-character lower-case hex from DigestUtil, compared against the assembled bytes.
     */
    private String checksum;

    public StreamChunkCompletePacket() {}

    public StreamChunkCompletePacket(String transferId, String checksum) {
        this.transferId = transferId;
        this.checksum = checksum;
    }

    @Override
    public int getPacketId() {
        return PACKET_ID;
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        // Id first, then checksum; read mirrors this order.
        PacketStreams.writeString(out, transferId);
        PacketStreams.writeString(out, checksum);
    }

    @Override
    public void read(DataInputStream in) throws IOException {
        transferId = PacketStreams.readString(in);
        checksum = PacketStreams.readString(in);
    }

    public String getTransferId() {
        return transferId;
    }

    public String getChecksum() {
        return checksum;
    }
}
