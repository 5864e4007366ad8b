package me.evrevex.purpurac.internal;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A packet with a numeric id that writes and reads its own payload.
 */
public interface Packet {
    int getPacketId();
    void write(DataOutputStream stream) throws IOException;
    void read(DataInputStream stream) throws IOException;
}
