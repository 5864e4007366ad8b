/*
 * Produces lower-case hex SHA-256 digests, either of a byte array or of a file read in 8 KiB
 * blocks. Each call uses a fresh MessageDigest, so calls share no state.
 */
package me.evrevex.purpurac.internal;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Lower-case hex SHA-256 digests of byte arrays and files.
 */
public final class DigestUtil {

    private DigestUtil() { }

    public static String sha256Hex(byte[] data) {
        MessageDigest digest = sha256();
        digest.update(data);
        return toHex(digest.digest());
    }

    public static String sha256File(File file) throws IOException {
        MessageDigest digest = sha256();
        try (InputStream in = Files.newInputStream(file.toPath())) {
            // Reading in 8192-byte blocks keeps large files out of memory; only the bytes actually
            // read are hashed, because the last block is usually short.
            byte[] buf = new byte[8192];
            int read;
            while ((read = in.read(buf)) != -1) {
                digest.update(buf, 0, read);
            }
        }
        return toHex(digest.digest());
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so the checked exception is rethrown
            // unchecked instead of being declared by callers.
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] hash) {
        // Gives two lower-case characters per byte, so a SHA-256 digest becomes 64 characters.
        return HexFormat.of().formatHex(hash);
    }
}
