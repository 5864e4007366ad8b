/*
 * Sends each packet type through PacketCodec.encode and then decode, and checks that every field
 * survives, including null strings, string lists, byte arrays and nested entry objects. roundTrip
 * is the common path: it encodes to bytes, decodes, asserts that the decoded object has the same
 * concrete class, so decode chose the right packet type from the bytes, and casts the result back
 * for field checks. The last test shows that empty, null and unknown-id input is rejected with
 * IOException.
 */
package me.evrevex.purpurac.internal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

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

class PacketCodecTest {

    /**
     * The unchecked cast holds only because class equality is asserted just before it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Packet> T roundTrip(T packet) throws IOException {
        Packet decoded = PacketCodec.decode(PacketCodec.encode(packet));
        assertEquals(packet.getClass(), decoded.getClass());
        return (T) decoded;
    }

    @Test
    void handshakePacketsRoundTrip() throws IOException {
        // Each field gets a distinct value, so a swapped or dropped field fails an assertion.
        HandshakeChallengePacket challenge = roundTrip(new HandshakeChallengePacket("play.example", 42L, 3));
        assertEquals("play.example", challenge.getHost());
        assertEquals(42L, challenge.getNonce());
        assertEquals(3, challenge.getVersion());

        // The null reason checks that a null string is encoded and decodes as null, not as an
        // empty string.
        HandshakeResponsePacket response = roundTrip(new HandshakeResponsePacket("h", "tok", 1, "msg", null));
        assertEquals("h", response.getHost());
        assertEquals("tok", response.getSessionToken());
        assertEquals(1, response.getStatus());
        assertEquals("msg", response.getMessage());
        assertEquals(null, response.getReason());

        // The boolean flag must survive alongside the two strings on either side of it.
        HandshakeAckPacket ack = roundTrip(new HandshakeAckPacket("tok", true, "welcome"));
        assertEquals("tok", ack.getSessionToken());
        assertTrue(ack.isAccepted());
        assertEquals("welcome", ack.getMessage());

        ViolationAlertPacket alert = roundTrip(new ViolationAlertPacket("jars", "flagged"));
        assertEquals("jars", alert.getCheck());
        assertEquals("flagged", alert.getMessage());
    }

    @Test
    void requestPacketsRoundTrip() throws IOException {
        // String lists must keep both their order and their contents.
        TelemetryRequestPacket request = roundTrip(new TelemetryRequestPacket(List.of("aura", "fly")));
        assertEquals(List.of("aura", "fly"), request.getCheatPatterns());

        // Three separate fields, a string and two lists, show that neighbouring lists are not
        // mixed up.
        RemoteInspectRequestPacket inspect = roundTrip(new RemoteInspectRequestPacket("mods", List.of("a.jar"), List.of("x")));
        assertEquals("mods", inspect.getFolder());
        assertEquals(List.of("a.jar"), inspect.getTargetJars());
        assertEquals(List.of("x"), inspect.getCheatPatterns());
    }

    @Test
    void telemetryResponseRoundTripsEveryEntryList() throws IOException {
        // The setters fill fields outside the constructor, so the codec must carry them as well.
        ModEntry mod = new ModEntry("id", "Name", "1.0", "abc", "desc", List.of("me"), "id.jar", 12L);
        mod.setMainClass("a.Main");
        mod.setSubMod(true);
        mod.setParentModId("parent");
        // Each of the four entry lists holds one element, so every list's encoder and decoder is
        // used.
        TelemetryResponsePacket sent = new TelemetryResponsePacket("client", "2.1", List.of("-Xmx1G"), List.of(mod),
                List.of(new AgentEntry("-javaagent:a.jar", "agent", "a.Agent", "a.jar")),
                List.of(new JarInspectionEntry("b.jar", "pat", "rule", "detail")),
                List.of(new ThreadEntry("worker", "RUNNABLE", "a.b", true)));

        TelemetryResponsePacket got = roundTrip(sent);
        assertEquals("client", got.getPlatform());
        assertEquals("2.1", got.getLoaderVersion());
        assertEquals(List.of("-Xmx1G"), got.getJvmArgs());
        // Decoded entries are compared through their toString output, not through equals.
        assertEquals(mod.toString(), got.getMods().get(0).toString());
        assertEquals(sent.getAgents().toString(), got.getAgents().toString());
        assertEquals(sent.getJars().toString(), got.getJars().toString());
        assertEquals(sent.getThreads().toString(), got.getThreads().toString());
    }

    @Test
    void streamPacketsRoundTrip() throws IOException {
        // The numbers 2, 300 and 99 are distinct, so swapped numeric fields would be caught.
        StreamChunkInitPacket init = roundTrip(new StreamChunkInitPacket("t1", StreamChunkInitPacket.TYPE_COMPRESSED_PACKET, 2, 300L, "label", 99L));
        assertEquals("t1", init.getTransferId());
        assertEquals(StreamChunkInitPacket.TYPE_COMPRESSED_PACKET, init.getChunkType());
        assertEquals(2, init.getTotalChunks());
        assertEquals(300L, init.getTotalSize());
        assertEquals("label", init.getLabel());
        assertEquals(99L, init.getTimestamp());

        // The byte payload must come back unchanged, byte for byte.
        StreamChunkDataPacket data = roundTrip(new StreamChunkDataPacket("t1", 1, new byte[] {1, 2, 3}));
        assertEquals("t1", data.getTransferId());
        assertEquals(1, data.getChunkIndex());
        assertArrayEquals(new byte[] {1, 2, 3}, data.getData());

        StreamChunkCompletePacket complete = roundTrip(new StreamChunkCompletePacket("t1", "ff00"));
        assertEquals("t1", complete.getTransferId());
        assertEquals("ff00", complete.getChecksum());
    }

    @Test
    void emptyPayloadAndUnknownIdThrow() {
        // An empty array, null and the single id byte 0x7F, which no packet here is registered
        // under, must all throw IOException rather than return a packet.
        assertThrows(IOException.class, () -> PacketCodec.decode(new byte[0]));
        assertThrows(IOException.class, () -> PacketCodec.decode(null));
        assertThrows(IOException.class, () -> PacketCodec.decode(new byte[] {(byte) 0x7F}));
    }
}
