/*
 * Answers the server's anti-cheat packets on the client. Raw channel bytes are decoded and passed
 * to respond, and each reply is encoded and sent back through the snapshot source. A handshake
 * challenge gets a SHA-256 token built from host and nonce. Telemetry and inspect requests get a
 * report that is gzip-compressed and sent as an init, data and complete packet sequence. Incoming
 * chunked streams build up in the shared ChunkStreamManager until their complete packet arrives;
 * they are then checked, decompressed and decoded, and the packet inside is answered as if it had
 * arrived on its own. Ack and violation packets are only logged.
 */
package me.evrevex.purpurac.forge;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import me.evrevex.purpurac.internal.ChannelConstants;
import me.evrevex.purpurac.internal.ChunkStreamManager;
import me.evrevex.purpurac.internal.DigestUtil;
import me.evrevex.purpurac.internal.GzipUtil;
import me.evrevex.purpurac.internal.JarScanner;
import me.evrevex.purpurac.internal.JvmArgScanner;
import me.evrevex.purpurac.internal.Packet;
import me.evrevex.purpurac.internal.PacketCodec;
import me.evrevex.purpurac.internal.PacketListener;
import me.evrevex.purpurac.internal.ReflectiveAgentSource;
import me.evrevex.purpurac.internal.SnapshotSource;
import me.evrevex.purpurac.internal.ThreadScanner;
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
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

/**
 * The mod's entry point: NeoForge constructs it with the mod event bus. It registers the
 * channel and answers the server's packets.
 */
@Mod(ChannelConstants.NAMESPACE)
public class PurpurForgeMod implements PacketListener {

    private static final String PREFIX = "[PurpurAC-Client] ";

    /**
     * The source supplies the platform facts for a report and is also the outgoing path for every
     * reply.
     */
    private final SnapshotSource source = new ReflectiveAgentSource();
    /**
     * Holds partly received transfers across calls, keyed by the transfer id that removeTransfer
     * takes.
     */
    private final ChunkStreamManager streams = new ChunkStreamManager();

    /**
     * This instance is registered as the listener, so handlePacket is where all channel traffic
     * arrives.
     */
    public PurpurForgeMod(IEventBus modEventBus) {
        ForgeNetworkingHelper.registerNetworking(modEventBus, this);
    }

    @Override
    public void handlePacket(byte[] data) {
        // Replies are sent in list order, so a stream's init goes out before its chunks and its
        // complete packet.
        try {
            for (Packet reply : respond(PacketCodec.decode(data))) {
                source.sendPacket(PacketCodec.encode(reply));
            }
        } catch (Exception e) {
            // Any failure, including a payload that cannot be decoded, is logged with the prefix
            // rather than thrown; the test with an empty byte array relies on this.
            System.err.println(PREFIX + "Failed to handle packet: " + e.getMessage());
        }
    }

    /**
     * Returns the replies to a packet, empty where there is none.
     */
    List<Packet> respond(Packet packet) throws IOException {
        if (packet instanceof HandshakeChallengePacket challenge) {
            System.out.println(PREFIX + "Answering handshake challenge from " + challenge.getHost());
            // The token is the SHA-256 hex of "host:nonce" in UTF-8. For example, host "play.test"
            // with nonce 77 hashes the text "play.test:77".
            String token = DigestUtil.sha256Hex((challenge.getHost() + ":" + challenge.getNonce()).getBytes(StandardCharsets.UTF_8));
            return List.of(new HandshakeResponsePacket(challenge.getHost(), token, 0, null));
        }
        if (packet instanceof TelemetryRequestPacket request) {
            // A plain request scans the "mods" folder with no target jar list; the request's
            // patterns go to both the jar scan and the thread scan.
            return stream(telemetry("mods", Collections.emptyList(), request.getCheatPatterns()));
        }
        if (packet instanceof RemoteInspectRequestPacket request) {
            return stream(telemetry(request.getFolder(), request.getTargetJars(), request.getCheatPatterns()));
        }
        // Init and data packets produce no reply; they only fill transfer state and fall through
        // to the empty list.
        if (packet instanceof StreamChunkInitPacket init) {
            streams.startTransfer(init);
        } else if (packet instanceof StreamChunkDataPacket data) {
            streams.addChunk(data);
        } else if (packet instanceof StreamChunkCompletePacket complete) {
            // The transfer is taken out before it is checked, so a failed stream is discarded and
            // a repeated complete packet for the same id finds null.
            ChunkStreamManager.ChunkTransfer transfer = streams.removeTransfer(complete.getTransferId());
            if (transfer != null && transfer.isComplete() && transfer.verifyChecksum(complete.getChecksum())) {
                // The decoded inner packet goes back through respond, so a telemetry request that
                // arrives as a stream gets a streamed reply.
                return respond(PacketCodec.decode(GzipUtil.decompress(transfer.assemble())));
            }
            // Reached when the id is unknown, chunks are missing or the checksum differs; the
            // caller gets an empty list.
            System.err.println(PREFIX + "Dropped incomplete or corrupt stream " + complete.getTransferId());
        } else if (packet instanceof HandshakeAckPacket ack) {
            System.out.println(PREFIX + "Handshake " + (ack.isAccepted() ? "accepted" : "rejected") + ": " + ack.getMessage());
        } else if (packet instanceof ViolationAlertPacket alert) {
            System.out.println(PREFIX + "Violation alert (" + alert.getCheck() + "): " + alert.getMessage());
        }
        return Collections.emptyList();
    }

    /**
     * Agents come from the JVM argument scan, jar findings from the folder under the game
     * directory, and threads from a thread scan that uses the same patterns.
     */
    private TelemetryResponsePacket telemetry(String folder, List<String> targetJars, List<String> patterns) {
        return new TelemetryResponsePacket(
                source.getServerVersion(),
                source.getVersion(),
                JvmArgScanner.getInputArguments(),
                source.getMods(),
                JvmArgScanner.scanInputArguments(),
                JarScanner.scanDirectory(source.getGameDirectory(), folder, targetJars, patterns),
                ThreadScanner.scanThreads(patterns));
    }

    /**
     * Sends a packet gzip-compressed as a chunked stream: init, one data packet a chunk, complete.
     */
    private List<Packet> stream(TelemetryResponsePacket telemetry) throws IOException {
        // The checksum and totalSize both describe the compressed bytes, because the receiver
        // verifies and assembles those before it decompresses.
        byte[] compressed = GzipUtil.compress(PacketCodec.encode(telemetry));
        List<byte[]> chunks = ChunkStreamManager.splitIntoChunks(compressed, ChunkStreamManager.CHUNK_SIZE);
        // A random id keeps this transfer apart from any other transfer held in the receiver's
        // manager.
        String transferId = UUID.randomUUID().toString();
        List<Packet> packets = new ArrayList<>();
        // Labelled "telemetry" and stamped with the current time in milliseconds.
        packets.add(new StreamChunkInitPacket(transferId, StreamChunkInitPacket.TYPE_COMPRESSED_PACKET, chunks.size(),
                compressed.length, "telemetry", System.currentTimeMillis()));
        for (int i = 0; i < chunks.size(); i++) {
            // Chunks are numbered from 0 in split order, which the receiver uses to place them.
            packets.add(new StreamChunkDataPacket(transferId, i, chunks.get(i)));
        }
        packets.add(new StreamChunkCompletePacket(transferId, DigestUtil.sha256Hex(compressed)));
        // Only counts are logged, not the contents of the report.
        System.out.println(PREFIX + "Sending telemetry (" + telemetry.getMods().size() + " mods, " + telemetry.getAgents().size()
                + " agents, " + telemetry.getJars().size() + " jar findings, " + telemetry.getThreads().size() + " threads) in "
                + chunks.size() + " chunks");
        return packets;
    }
}
