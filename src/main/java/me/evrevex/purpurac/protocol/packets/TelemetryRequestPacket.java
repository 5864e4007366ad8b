/*
 * Asks for a telemetry report and carries patterns to look for. The client uses them to scan the
 * mods folder and its threads, then replies with a streamed report. On the wire it is a single
 * string list.
 */
package me.evrevex.purpurac.protocol.packets;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

import me.evrevex.purpurac.internal.Packet;
import me.evrevex.purpurac.internal.PacketStreams;

/**
 * Server to client: asks for a telemetry report, with extra patterns to look for.
 */
public class TelemetryRequestPacket implements Packet {
    public static final int PACKET_ID = 3;

    /**
     * Forwarded unchanged to both the jar scan and the thread scan.
     */
    private List<String> cheatPatterns;

    public TelemetryRequestPacket() {}

    public TelemetryRequestPacket(List<String> cheatPatterns) {
        this.cheatPatterns = cheatPatterns;
    }

    @Override
    public int getPacketId() {
        return PACKET_ID;
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        PacketStreams.writeStringList(out, cheatPatterns);
    }

    @Override
    public void read(DataInputStream in) throws IOException {
        cheatPatterns = PacketStreams.readStringList(in);
    }

    public List<String> getCheatPatterns() {
        return cheatPatterns;
    }
}
