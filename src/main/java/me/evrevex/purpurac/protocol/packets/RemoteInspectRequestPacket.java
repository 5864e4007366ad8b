/*
 * Asks the client to inspect the jars of a folder, giving the folder, a target jar list and the
 * patterns to search for. The client answers with a streamed telemetry report whose jar findings
 * come from scanning that folder. On the wire it is a string followed by two string lists.
 */
package me.evrevex.purpurac.protocol.packets;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

import me.evrevex.purpurac.internal.Packet;
import me.evrevex.purpurac.internal.PacketStreams;

/**
 * Server to client: asks for the jars of a folder to be inspected.
 */
public class RemoteInspectRequestPacket implements Packet {
    public static final int PACKET_ID = 10;

    /**
     * Passed to the jar scan together with the game directory; the test passes an absolute temp
     * path and the jar in it is found.
     */
    private String folder;
    /**
     * The test sends an empty list here and its jar is still reported, so an empty list does not
     * exclude every jar.
     */
    private List<String> targetJars;
    private List<String> cheatPatterns;

    public RemoteInspectRequestPacket() {}

    public RemoteInspectRequestPacket(String folder, List<String> targetJars, List<String> cheatPatterns) {
        this.folder = folder;
        this.targetJars = targetJars;
        this.cheatPatterns = cheatPatterns;
    }

    @Override
    public int getPacketId() {
        return PACKET_ID;
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        PacketStreams.writeString(out, folder);
        PacketStreams.writeStringList(out, targetJars);
        PacketStreams.writeStringList(out, cheatPatterns);
    }

    @Override
    public void read(DataInputStream in) throws IOException {
        folder = PacketStreams.readString(in);
        targetJars = PacketStreams.readStringList(in);
        cheatPatterns = PacketStreams.readStringList(in);
    }

    public String getFolder() {
        return folder;
    }

    public List<String> getTargetJars() {
        return targetJars;
    }

    public List<String> getCheatPatterns() {
        return cheatPatterns;
    }
}
