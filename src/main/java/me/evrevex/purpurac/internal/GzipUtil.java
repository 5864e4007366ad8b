/*
 * Compresses and decompresses whole byte arrays and UTF-8 strings in memory with the java.util.zip
 * GZIP streams. Null or empty input maps to an empty result in both directions instead of to a
 * GZIP frame, so an empty payload round-trips as empty bytes.
 */
package me.evrevex.purpurac.internal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * GZIP compression / decompression helpers at the byte[] level.
 */
public final class GzipUtil {

    private GzipUtil() { }

    public static byte[] compress(byte[] data) throws IOException {
        if (data == null || data.length == 0) {
            return new byte[0];
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(baos)) {
            out.write(data);
            // finish writes the GZIP trailer; the try block also closes the stream before baos is
            // read, so the output is complete either way.
            out.finish();
        }
        return baos.toByteArray();
    }

    public static byte[] decompress(byte[] compressed) throws IOException {
        if (compressed == null || compressed.length == 0) {
            return new byte[0];
        }
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(compressed));
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // Reads in 8 KiB blocks until end of stream; the size of the decompressed result is
            // not limited here.
            byte[] buf = new byte[8192];
            int read;
            while ((read = in.read(buf)) != -1) {
                out.write(buf, 0, read);
            }
            return out.toByteArray();
        }
    }

    public static byte[] compressString(String s) throws IOException {
        // A null string becomes empty bytes, which decompressToString turns back into "" rather
        // than null.
        if (s == null) return new byte[0];
        return compress(s.getBytes(StandardCharsets.UTF_8));
    }

    public static String decompressToString(byte[] compressed) throws IOException {
        if (compressed == null || compressed.length == 0) return "";
        return new String(decompress(compressed), StandardCharsets.UTF_8);
    }
}
