/*
 * Checks that DigestUtil gives the same lowercase hex SHA-256 for a byte array and for a file
 * holding those same bytes.
 */
package me.evrevex.purpurac.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DigestUtilTest {

    // SHA-256 of "abc", from FIPS 180-2
    private static final String ABC = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";

    @Test
    void sha256OfBytesAndFile(@TempDir Path dir) throws IOException {
        // US-ASCII fixes the three bytes whatever the platform's default charset is.
        byte[] abc = "abc".getBytes(StandardCharsets.US_ASCII);
        assertEquals(ABC, DigestUtil.sha256Hex(abc));

        // JUnit removes the temporary directory after the test, so no file is left behind.
        Path file = Files.write(dir.resolve("abc.txt"), abc);
        assertEquals(ABC, DigestUtil.sha256File(file.toFile()));
    }
}
