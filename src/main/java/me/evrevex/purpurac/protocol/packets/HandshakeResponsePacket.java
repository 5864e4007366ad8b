/*
 * Holds a host, a session token, an integer status and two text fields, message and reason, and
 * moves them over a byte stream in one fixed order shared by write and read. Message is kept
 * non-null by the constructors, the setter and write, while the other strings are passed on as
 * given.
 */
package me.evrevex.purpurac.protocol.packets;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import me.evrevex.purpurac.internal.Packet;
import me.evrevex.purpurac.internal.PacketStreams;

public class HandshakeResponsePacket implements Packet {
    public static final int PACKET_ID = 2;

    private String host;
    private String sessionToken;
    private int status;
    private String message;
    private String reason;

    public HandshakeResponsePacket() {
        this.message = "";
    }

    public HandshakeResponsePacket(String host, String sessionToken, int status, String reason) {
        // Delegates with an empty message, so callers that have no message still get a non-null
        // one.
        this(host, sessionToken, status, "", reason);
    }

    public HandshakeResponsePacket(String host, String sessionToken, int status, String message, String reason) {
        this.host = host;
        this.sessionToken = sessionToken;
        this.status = status;
        this.message = message != null ? message : "";
        this.reason = reason;
    }

    @Override
    public int getPacketId() {
        return PACKET_ID;
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        PacketStreams.writeString(out, host);
        PacketStreams.writeString(out, sessionToken);
        out.writeInt(status);
        // Guards again at write time so a null message is sent as an empty string rather than
        // handed to writeString.
        PacketStreams.writeString(out, message != null ? message : "");
        PacketStreams.writeString(out, reason);
    }

    @Override
    public void read(DataInputStream in) throws IOException {
        host = PacketStreams.readString(in);
        sessionToken = PacketStreams.readString(in);
        status = in.readInt();
        // Must mirror write (host, token, status, message, reason), since reading out of order
        // would shift every later value.
        message = PacketStreams.readString(in);
        reason = PacketStreams.readString(in);
    }

    public String getHost() {
        return host;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message != null ? message : "";
    }

    public String getReason() {
        return reason;
    }
}
