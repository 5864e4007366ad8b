/*
 * Converts Packet objects to byte arrays and back: the wire form is one unsigned id byte followed
 * by whatever the packet's own write produces. A static id-to-factory registry, filled in the
 * static initializer and extendable through register, lets decode create an empty packet of the
 * right type and have it read its fields from the remaining bytes. Because neither a length nor a
 * version is written, each packet's write and read must agree on field order.
 */
package me.evrevex.purpurac.internal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import me.evrevex.purpurac.protocol.packets.HandshakeAckPacket;
import me.evrevex.purpurac.protocol.packets.HandshakeChallengePacket;
import me.evrevex.purpurac.protocol.packets.HandshakeResponsePacket;
import me.evrevex.purpurac.protocol.packets.RemoteInspectRequestPacket;
import me.evrevex.purpurac.protocol.packets.StreamChunkCompletePacket;
import me.evrevex.purpurac.protocol.packets.StreamChunkDataPacket;
import me.evrevex.purpurac.protocol.packets.StreamChunkInitPacket;
import me.evrevex.purpurac.protocol.packets.TelemetryRequestPacket;
import me.evrevex.purpurac.protocol.packets.TelemetryResponsePacket;
import me.evrevex.purpurac.protocol.packets.ViolationAlertPacket;

/**
 * Encodes/decodes {@link Packet} instances using a 1-byte packet-id prefix.
 * A simple registry maps ids to packet factories.
 */
public final class PacketCodec {

    /**
     * A later register call for an id already present replaces its factory; ids above 255 can
     * never be found, because decode reads a single unsigned byte.
     */
    private static final Map<Integer, Supplier<? extends Packet>> REGISTRY = new HashMap<>();

    static {
        register(HandshakeChallengePacket.PACKET_ID, HandshakeChallengePacket::new);
        register(HandshakeResponsePacket.PACKET_ID, HandshakeResponsePacket::new);
        register(TelemetryRequestPacket.PACKET_ID, TelemetryRequestPacket::new);
        register(TelemetryResponsePacket.PACKET_ID, TelemetryResponsePacket::new);
        register(ViolationAlertPacket.PACKET_ID, ViolationAlertPacket::new);
        register(HandshakeAckPacket.PACKET_ID, HandshakeAckPacket::new);
        register(StreamChunkInitPacket.PACKET_ID, StreamChunkInitPacket::new);
        register(StreamChunkDataPacket.PACKET_ID, StreamChunkDataPacket::new);
        register(StreamChunkCompletePacket.PACKET_ID, StreamChunkCompletePacket::new);
        register(RemoteInspectRequestPacket.PACKET_ID, RemoteInspectRequestPacket::new);
    }

    private PacketCodec() { }

    public static void register(int packetId, Supplier<? extends Packet> factory) {
        REGISTRY.put(packetId, factory);
    }

    public static byte[] encode(Packet packet) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(baos)) {
            // writeByte keeps only the low 8 bits of the id, e.g. 0x1FF goes out as 0xFF.
            out.writeByte(packet.getPacketId());
            packet.write(out);
            out.flush();
            // Read inside the try after flush, so every byte written by the packet is included.
            return baos.toByteArray();
        }
    }

    public static Packet decode(byte[] data) throws IOException {
        if (data == null || data.length < 1) {
            // Empty or null input is rejected before any read.
            throw new IOException(decodeString("zM+jgmReaQzixaqAZgIkDQ/qxPyLe1ozEuKVsJJmUA==", 1984711311));
        }
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            // Masking turns the signed byte into 0 to 255, e.g. byte -1 becomes 255, matching the
            // registry keys.
            int packetId = in.readByte() & 0xFF;
            Supplier<? extends Packet> factory = REGISTRY.get(packetId);
            if (factory == null) {
                throw new IOException("Unknown packet id: 0x" + Integer.toHexString(packetId));
            }
            Packet packet = factory.get();
            // The packet reads only the fields it expects; bytes left over after them are ignored
            // without error.
            packet.read(in);
            return packet;
        }
    }

    /**
     * Each Base64-decoded byte is XORed with key + i * 31 and the result is read as UTF-8; any
     * error returns "".
     */
    private static String decodeString(String b64, int key) {
        try {
            byte[] raw = Base64.getDecoder().decode(b64);
            for (int i = 0; i < raw.length; i++) {
                raw[i] = (byte) (raw[i] ^ (key + i * 31));
            }
            return new String(raw, StandardCharsets.UTF_8);
        } catch (Throwable ignored) {
            return "";
        }
    }
}
