/*
 * Tests chunked transfer: splitIntoChunks cuts a byte array into fixed-size pieces, a
 * ChunkStreamManager tracks transfers opened by an init packet and fills them from data packets
 * keyed by transfer id, and a removed transfer rebuilds the bytes and checks them against a
 * SHA-256 hex digest. The two helpers give predictable byte content and a bare transfer that can
 * be tested without a manager.
 */
package me.evrevex.purpurac.internal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

import me.evrevex.purpurac.protocol.packets.StreamChunkDataPacket;
import me.evrevex.purpurac.protocol.packets.StreamChunkInitPacket;

class ChunkStreamManagerTest {

    /**
     * Each byte holds its own index, so any slice can be predicted; for example, index 8 is the
     * byte 8 that the split test expects in its tail chunk.
     */
    private static byte[] bytes(int length) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            data[i] = (byte) i;
        }
        return data;
    }

    /**
     * Builds a transfer straight from an init packet with the given chunk count; size and
     * timestamp are zero, and the checks below use only the chunk count.
     */
    private static ChunkStreamManager.ChunkTransfer transfer(int totalChunks) {
        return new ChunkStreamManager.ChunkTransfer(
                new StreamChunkInitPacket("t", StreamChunkInitPacket.TYPE_COMPRESSED_PACKET, totalChunks, 0L, "test", 0L));
    }

    @Test
    void splitsAtAndPastTheChunkSize() {
        // An exact multiple leaves no empty trailing chunk: 8 bytes at size 8 give one chunk.
        assertEquals(1, ChunkStreamManager.splitIntoChunks(bytes(8), 8).size());
        // 9 bytes at size 8 give a full 8-byte chunk and a 1-byte tail holding the value 8.
        List<byte[]> chunks = ChunkStreamManager.splitIntoChunks(bytes(9), 8);
        assertEquals(2, chunks.size());
        assertEquals(8, chunks.get(0).length);
        assertArrayEquals(new byte[] {8}, chunks.get(1));
        // Empty input yields no chunks at all, not one empty chunk.
        assertTrue(ChunkStreamManager.splitIntoChunks(new byte[0], 8).isEmpty());
    }

    @Test
    void streamReassemblesAndVerifies() throws IOException {
        byte[] data = bytes(20);
        // 20 bytes at size 8 give three chunks of 8, 8 and 4 bytes.
        List<byte[]> chunks = ChunkStreamManager.splitIntoChunks(data, 8);
        ChunkStreamManager manager = new ChunkStreamManager();
        manager.startTransfer(new StreamChunkInitPacket("id", StreamChunkInitPacket.TYPE_COMPRESSED_PACKET, chunks.size(), data.length, "test", 0L));

        // Chunks arrive out of order, and addChunk returns true only on the call that fills the
        // last gap, here index 1 after 2 and 0.
        assertFalse(manager.addChunk(new StreamChunkDataPacket("id", 2, chunks.get(2))));
        assertFalse(manager.addChunk(new StreamChunkDataPacket("id", 0, chunks.get(0))));
        assertTrue(manager.addChunk(new StreamChunkDataPacket("id", 1, chunks.get(1))));
        // A data packet for a transfer that was never started returns false rather than throwing.
        assertFalse(manager.addChunk(new StreamChunkDataPacket("other", 0, chunks.get(0))));

        // assemble joins chunks by index, so the result matches the source even though the chunks
        // arrived as 2, 0, 1.
        ChunkStreamManager.ChunkTransfer transfer = manager.removeTransfer("id");
        assertArrayEquals(data, transfer.assemble());
        assertTrue(transfer.verifyChecksum(DigestUtil.sha256Hex(data)));
        // A digest of other data, the first 19 bytes, must not verify.
        assertFalse(transfer.verifyChecksum(DigestUtil.sha256Hex(bytes(19))));
    }

    @Test
    void missingChunkThrowsAndOutOfRangeIndexIsIgnored() {
        // Two chunks are expected, so the only valid indices are 0 and 1.
        ChunkStreamManager.ChunkTransfer transfer = transfer(2);
        transfer.addChunk(0, bytes(4));
        // Index 2 equals the total and -1 is negative; both are dropped without an exception, so
        // only index 0 counts.
        transfer.addChunk(2, bytes(4));
        transfer.addChunk(-1, bytes(4));

        assertEquals(1, transfer.getReceivedCount());
        assertFalse(transfer.isComplete());
        // With chunk 1 missing, assemble throws, while verifyChecksum gives false rather than
        // throwing, even for the digest of the one chunk held.
        assertThrows(IOException.class, transfer::assemble);
        assertFalse(transfer.verifyChecksum(DigestUtil.sha256Hex(bytes(4))));
    }
}
