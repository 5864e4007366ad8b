/*
 * Carries the server's verdict on a handshake response: a session token, an accepted flag and a
 * message. The three fields are written and read in the same order, and the client only logs the
 * flag and the message.
 */
package me.evrevex.purpurac.protocol.packets;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import me.evrevex.purpurac.internal.Packet;
import me.evrevex.purpurac.internal.PacketStreams;

/**
 * Server to client: whether the handshake response was accepted.
 */
public class HandshakeAckPacket implements Packet {
    public static final int PACKET_ID = 6;

    private String sessionToken;
    private boolean accepted;
    private String message;

    /**
     * read is an instance method, so decoding needs an empty instance that read then fills.
     */
    public HandshakeAckPacket() {}

    public HandshakeAckPacket(String sessionToken, boolean accepted, String message) {
        this.sessionToken = sessionToken;
        this.accepted = accepted;
        this.message = message;
    }

    @Override
    public int getPacketId() {
        return PACKET_ID;
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        PacketStreams.writeString(out, sessionToken);
        out.writeBoolean(accepted);
        PacketStreams.writeString(out, message);
    }

    @Override
    public void read(DataInputStream in) throws IOException {
        sessionToken = PacketStreams.readString(in);
        accepted = in.readBoolean();
        message = PacketStreams.readString(in);
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public boolean isAccepted() {
        return accepted;
    }

    public String getMessage() {
        return message;
    }
}
