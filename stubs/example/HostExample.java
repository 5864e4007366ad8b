// Example host: stands in for NeoForge's loader and for the server, so the mod can be run outside
// a Minecraft client. It never ships in the mod's jar.
package example;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import me.evrevex.purpurac.forge.PurpurForgeMod;
import me.evrevex.purpurac.internal.ChunkStreamManager;
import me.evrevex.purpurac.internal.DigestUtil;
import me.evrevex.purpurac.internal.GzipUtil;
import me.evrevex.purpurac.internal.PacketCodec;
import me.evrevex.purpurac.protocol.packets.HandshakeChallengePacket;
import me.evrevex.purpurac.protocol.packets.RemoteInspectRequestPacket;
import me.evrevex.purpurac.protocol.packets.StreamChunkCompletePacket;
import me.evrevex.purpurac.protocol.packets.StreamChunkDataPacket;
import me.evrevex.purpurac.protocol.packets.StreamChunkInitPacket;
import me.evrevex.purpurac.protocol.packets.TelemetryRequestPacket;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public final class HostExample {

    public static void main(String[] args) throws IOException {
        String folder = args.length > 0 ? args[0] : "mods";

        // The loader's part: a mod event bus, handed to the @Mod class's constructor.
        IEventBus modEventBus = BusBuilder.builder().build();
        PurpurForgeMod mod = new PurpurForgeMod(modEventBus);

        // The server's part: packets arriving on the channel.
        mod.handlePacket(PacketCodec.encode(new HandshakeChallengePacket("localhost", 424242L, 1)));
        mod.handlePacket(PacketCodec.encode(new TelemetryRequestPacket(List.of("cheat"))));
        mod.handlePacket(PacketCodec.encode(new RemoteInspectRequestPacket(folder, List.of(), List.of("cheat"))));

        byte[] compressed = GzipUtil.compress(PacketCodec.encode(new TelemetryRequestPacket(List.of("cheat"))));
        List<byte[]> chunks = ChunkStreamManager.splitIntoChunks(compressed, 16);
        String transferId = UUID.randomUUID().toString();
        mod.handlePacket(PacketCodec.encode(new StreamChunkInitPacket(transferId, StreamChunkInitPacket.TYPE_COMPRESSED_PACKET,
                chunks.size(), compressed.length, "request", System.currentTimeMillis())));
        for (int i = 0; i < chunks.size(); i++) {
            mod.handlePacket(PacketCodec.encode(new StreamChunkDataPacket(transferId, i, chunks.get(i))));
        }
        mod.handlePacket(PacketCodec.encode(new StreamChunkCompletePacket(transferId, DigestUtil.sha256Hex(compressed))));

        mod.handlePacket(new byte[0]);
    }
}
