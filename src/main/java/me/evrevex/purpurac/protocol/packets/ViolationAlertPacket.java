/*
 * Tells the client that a check flagged it, giving the check name and a message. Both are written
 * as strings in that order, and the client only logs them.
 */
package me.evrevex.purpurac.protocol.packets;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import me.evrevex.purpurac.internal.Packet;
import me.evrevex.purpurac.internal.PacketStreams;

/**
 * Server to client: a check that flagged this client, and why.
 */
public class ViolationAlertPacket implements Packet {
    public static final int PACKET_ID = 5;

    private String check;
    private String message;

    public ViolationAlertPacket() {}

    public ViolationAlertPacket(String check, String message) {
        this.check = check;
        this.message = message;
    }

    @Override
    public int getPacketId() {
        return PACKET_ID;
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        // Check first, then message; read mirrors this order.
        PacketStreams.writeString(out, check);
        PacketStreams.writeString(out, message);
    }

    @Override
    public void read(DataInputStream in) throws IOException {
        check = PacketStreams.readString(in);
        message = PacketStreams.readString(in);
    }

    public String getCheck() {
        return check;
    }

    public String getMessage() {
        return message;
    }
}
