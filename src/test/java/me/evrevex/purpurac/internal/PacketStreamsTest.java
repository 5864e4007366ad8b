/*
 * Tests PacketStreams' length-prefixed fields: a null string, byte array or string list written
 * out reads back as null, and a length the readers reject raises IOException.
 */
package me.evrevex.purpurac.internal;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class PacketStreamsTest {

    /**
     * Wraps everything written to the buffer so far, so reads see the same bytes in the same
     * order.
     */
    private static DataInputStream input(ByteArrayOutputStream baos) {
        return new DataInputStream(new ByteArrayInputStream(baos.toByteArray()));
    }

    @Test
    void nullValuesComeBackNull() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);
        // Reads below must follow the same order: string, then bytes, then list.
        PacketStreams.writeString(out, null);
        PacketStreams.writeBytes(out, null);
        PacketStreams.writeStringList(out, null);

        DataInputStream in = input(baos);
        assertNull(PacketStreams.readString(in));
        assertNull(PacketStreams.readBytes(in));
        assertNull(PacketStreams.readStringList(in));
    }

    @Test
    void lengthsOutOfBoundsThrow() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);
        // Each int is read as a length prefix by the matching reader below: -2 for the string, 3
        // MiB for the byte array and 10,001 for the list count, and every one of them must be
        // rejected.
        out.writeInt(-2);
        out.writeInt(3 * 1024 * 1024);
        out.writeInt(10_001);

        DataInputStream in = input(baos);
        assertThrows(IOException.class, () -> PacketStreams.readString(in));
        assertThrows(IOException.class, () -> PacketStreams.readBytes(in));
        assertThrows(IOException.class, () -> PacketStreams.readStringList(in));
    }
}
