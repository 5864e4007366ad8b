/*
 * Writes and reads length-prefixed values on Data streams: a 4-byte big-endian int length, then
 * the payload, with -1 standing for null. Readers check the length against a fixed cap before
 * allocating, so a corrupt or hostile length throws IOException instead of reserving a large
 * buffer. Writers apply no cap, so a value written here can be rejected by the matching reader.
 */
package me.evrevex.purpurac.internal;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for length-prefixed string/byte-array streams over DataIn/Out.
 * Max lengths are bounded so a hostile stream cannot trigger an OOM.
 */
public final class PacketStreams {

    private PacketStreams() { }

    public static void writeString(DataOutputStream out, String value) throws IOException {
        if (value == null) {
            out.writeInt(-1);
            return;
        }
        // The prefix counts UTF-8 bytes, not chars, e.g. "é" is written with length 2.
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    public static String readString(DataInputStream in) throws IOException {
        int len = in.readInt();
        if (len == -1) return null;
        // The cap is 65,536 bytes; -1 was handled above, so any other negative length is an error.
        if (len < 0 || len > 65_536) {
            throw new IOException("String length out of bounds: " + len);
        }
        byte[] bytes = new byte[len];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public static void writeBytes(DataOutputStream out, byte[] value) throws IOException {
        if (value == null) {
            out.writeInt(-1);
            return;
        }
        out.writeInt(value.length);
        out.write(value);
    }

    public static byte[] readBytes(DataInputStream in) throws IOException {
        int len = in.readInt();
        if (len == -1) return null;
        // The cap is 2,097,152 bytes (2 MiB); as for strings, -1 alone means null.
        if (len < 0 || len > 2 * 1024 * 1024) {
            throw new IOException("Byte array length out of bounds: " + len);
        }
        byte[] out = new byte[len];
        in.readFully(out);
        return out;
    }

    public static void writeStringList(DataOutputStream out, List<String> list) throws IOException {
        if (list == null) {
            out.writeInt(-1);
            return;
        }
        out.writeInt(list.size());
        for (String s : list) {
            writeString(out, s);
        }
    }

    public static List<String> readStringList(DataInputStream in) throws IOException {
        int size = in.readInt();
        if (size == -1) return null;
        // At most 10,000 entries, each a string capped at 65,536 bytes; null entries round-trip as
        // null because each carries its own -1 marker.
        if (size < 0 || size > 10_000) {
            throw new IOException("String list size out of bounds: " + size);
        }
        List<String> out = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            out.add(readString(in));
        }
        return out;
    }
}
