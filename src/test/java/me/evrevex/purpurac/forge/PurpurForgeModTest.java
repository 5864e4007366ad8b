/*
 * Tests PurpurForgeMod.respond directly, with no network: the handshake token, telemetry and
 * remote inspect requests, requests sent as streams, a corrupt stream, and the error path of
 * handlePacket. Replies that the mod streams are reassembled through a separate
 * ChunkStreamManager, as the server would do it. Streamed inputs use a small chunk size so that
 * reassembly spans several chunks.
 */
package me.evrevex.purpurac.forge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import me.evrevex.purpurac.internal.ChunkStreamManager;
import me.evrevex.purpurac.internal.DigestUtil;
import me.evrevex.purpurac.internal.GzipUtil;
import me.evrevex.purpurac.internal.JarScannerTest;
import me.evrevex.purpurac.internal.Packet;
import me.evrevex.purpurac.internal.PacketCodec;
import me.evrevex.purpurac.internal.ThreadEntry;
import me.evrevex.purpurac.protocol.packets.HandshakeChallengePacket;
import me.evrevex.purpurac.protocol.packets.HandshakeResponsePacket;
import me.evrevex.purpurac.protocol.packets.RemoteInspectRequestPacket;
import me.evrevex.purpurac.protocol.packets.StreamChunkCompletePacket;
import me.evrevex.purpurac.protocol.packets.StreamChunkDataPacket;
import me.evrevex.purpurac.protocol.packets.StreamChunkInitPacket;
import me.evrevex.purpurac.protocol.packets.TelemetryRequestPacket;
import me.evrevex.purpurac.protocol.packets.TelemetryResponsePacket;
import net.neoforged.bus.api.BusBuilder;

class PurpurForgeModTest {

    /**
     * A fresh bus from BusBuilder lets the constructor's registration run outside the game.
     */
    private final PurpurForgeMod mod = new PurpurForgeMod(BusBuilder.builder().build());

    /** Reassembles a reply stream as the server would, and decodes what it carries. */
    private static TelemetryResponsePacket receive(List<Packet> replies) throws IOException {
        // A separate manager from the mod's, so server-side reassembly shares no transfer state
        // with it.
        ChunkStreamManager server = new ChunkStreamManager();
        StreamChunkInitPacket init = assertInstanceOf(StreamChunkInitPacket.class, replies.get(0));
        server.startTransfer(init);
        // Every packet between the first (init) and the last (complete) must be a data chunk; the
        // cast fails if the layout differs.
        for (Packet data : replies.subList(1, replies.size() - 1)) {
            server.addChunk((StreamChunkDataPacket) data);
        }
        StreamChunkCompletePacket complete = assertInstanceOf(StreamChunkCompletePacket.class, replies.get(replies.size() - 1));
        ChunkStreamManager.ChunkTransfer transfer = server.removeTransfer(init.getTransferId());
        // The checksum is checked over the assembled compressed bytes before they are
        // decompressed.
        assertTrue(transfer.verifyChecksum(complete.getChecksum()));
        return (TelemetryResponsePacket) PacketCodec.decode(GzipUtil.decompress(transfer.assemble()));
    }

    private static List<Packet> streamOf(Packet packet, String checksum) throws IOException {
        byte[] compressed = GzipUtil.compress(PacketCodec.encode(packet));
        // Gzip output is at least 18 bytes, so 8-byte chunks always give several chunks.
        List<byte[]> chunks = ChunkStreamManager.splitIntoChunks(compressed, 8);
        List<Packet> stream = new ArrayList<>();
        stream.add(new StreamChunkInitPacket("in", StreamChunkInitPacket.TYPE_COMPRESSED_PACKET, chunks.size(), compressed.length, "test", 0L));
        for (int i = 0; i < chunks.size(); i++) {
            stream.add(new StreamChunkDataPacket("in", i, chunks.get(i)));
        }
        // A null checksum means the correct digest is used; any other value is sent as given to
        // force a mismatch.
        stream.add(new StreamChunkCompletePacket("in", checksum != null ? checksum : DigestUtil.sha256Hex(compressed)));
        return stream;
    }

    /**
     * Packets are fed in order; init and data packets add nothing, and the complete packet adds
     * the answer to the packet carried inside the stream.
     */
    private List<Packet> respondToAll(List<Packet> packets) throws IOException {
        List<Packet> replies = new ArrayList<>();
        for (Packet packet : packets) {
            replies.addAll(mod.respond(packet));
        }
        return replies;
    }

    @Test
    void challengeGetsTokenForItsNonce() throws IOException {
        // With nonce 77, the token must be the hash of "play.test:77"; the third argument is
        // passed through unchanged.
        List<Packet> replies = mod.respond(new HandshakeChallengePacket("play.test", 77L, 1));
        assertEquals(1, replies.size());
        HandshakeResponsePacket response = assertInstanceOf(HandshakeResponsePacket.class, replies.get(0));
        assertEquals("play.test", response.getHost());
        assertEquals(DigestUtil.sha256Hex("play.test:77".getBytes(StandardCharsets.UTF_8)), response.getSessionToken());
    }

    @Test
    void telemetryRequestIsAnsweredWithAStreamListingThreads() throws Exception {
        // The latch keeps the worker alive and parked while the scan runs; the finally block
        // releases it.
        CountDownLatch stop = new CountDownLatch(1);
        Thread worker = new Thread(() -> {
            try {
                stop.await();
            } catch (InterruptedException ignored) {
            }
        }, "zzqthread-worker");
        worker.start();
        try {
            TelemetryResponsePacket telemetry = receive(mod.respond(new TelemetryRequestPacket(List.of("zzqthread"))));
            // The message supplier lists the thread names, and it is evaluated only if the
            // assertion fails.
            assertTrue(telemetry.getThreads().stream().anyMatch(t -> t.getName().equals("zzqthread-worker") && t.isSuspicious()),
                    () -> telemetry.getThreads().stream().map(ThreadEntry::getName).toList().toString());
        } finally {
            stop.countDown();
        }
    }

    @Test
    void remoteInspectListsAMatchingJar(@TempDir Path dir) throws IOException {
        // The jar holds a/ZzqRule.class, and the lower-case pattern "zzqrule" is still expected to
        // match and to be reported as the match.
        JarScannerTest.writeJar(dir.resolve("found.jar"), "a/ZzqRule.class");
        TelemetryResponsePacket telemetry = receive(mod.respond(
                new RemoteInspectRequestPacket(dir.toString(), List.of(), List.of("zzqrule"))));
        assertTrue(telemetry.getJars().stream().anyMatch(j -> j.getJarName().equals("found.jar") && j.getMatch().equals("zzqrule")));
    }

    @Test
    void requestSentAsAStreamIsAnswered() throws IOException {
        // The request arrives wrapped in a stream, and the reply is itself a stream that receive
        // decodes.
        List<Packet> replies = respondToAll(streamOf(new TelemetryRequestPacket(List.of("x")), null));
        assertInstanceOf(TelemetryResponsePacket.class, receive(replies));
    }

    @Test
    void streamWithWrongChecksumGetsNoReply() throws IOException {
        // The hash of a single byte cannot match the real checksum, so the transfer is dropped and
        // nothing is replied.
        String wrong = DigestUtil.sha256Hex(new byte[] {1});
        assertTrue(respondToAll(streamOf(new TelemetryRequestPacket(List.of("x")), wrong)).isEmpty());
    }

    @Test
    void emptyPayloadIsLoggedAndNotThrown() {
        // System.err is swapped to capture the log and restored in finally, so later output goes
        // to the real stream.
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true));
        try {
            // An empty payload fails to decode; handlePacket logs the failure with its prefix
            // instead of throwing.
            mod.handlePacket(new byte[0]);
        } finally {
            System.setErr(err);
        }
        assertTrue(captured.toString().contains("[PurpurAC-Client]"));
    }
}
