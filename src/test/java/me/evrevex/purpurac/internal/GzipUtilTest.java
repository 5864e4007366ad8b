/*
 * Checks that GzipUtil round trips both bytes and strings, and that it maps empty or null input to
 * empty output instead of throwing.
 */
package me.evrevex.purpurac.internal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class GzipUtilTest {

    @Test
    void bytesAndStringsComeBack() throws IOException {
        // A long run of one letter gives the compressor something to shrink; every byte must still
        // come back.
        byte[] data = "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa-bbbb".getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(data, GzipUtil.decompress(GzipUtil.compress(data)));
        // Accented letters show that the string helpers encode and decode with the same charset.
        assertEquals("héllo wörld", GzipUtil.decompressToString(GzipUtil.compressString("héllo wörld")));
    }

    @Test
    void emptyInputGivesEmptyOutput() throws IOException {
        // Empty input compresses to zero bytes rather than to a gzip header, and decompression
        // treats null and empty arrays alike.
        assertEquals(0, GzipUtil.compress(new byte[0]).length);
        assertEquals(0, GzipUtil.decompress(null).length);
        assertEquals("", GzipUtil.decompressToString(new byte[0]));
    }
}
