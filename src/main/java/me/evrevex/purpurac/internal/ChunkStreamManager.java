/*
 * Reassembles byte streams that arrive as numbered pieces. startTransfer registers a ChunkTransfer
 * under the id from a StreamChunkInitPacket, and addChunk routes each StreamChunkDataPacket to
 * that transfer and reports when every index is present; the caller then assembles, verifies and
 * removes it. The transfers map is a ConcurrentHashMap shared across calls, and idle transfers are
 * evicted only when a new transfer starts or evictExpired is called directly. A data packet for an
 * unknown or evicted id is dropped. splitIntoChunks is the sending-side counterpart that cuts a
 * payload into pieces.
 */
package me.evrevex.purpurac.internal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.evrevex.purpurac.protocol.packets.StreamChunkDataPacket;
import me.evrevex.purpurac.protocol.packets.StreamChunkInitPacket;

/**
 * Tracks chunked stream transfers by id and reassembles their data.
 * Transfers idle for longer than {@link #EXPIRY_MS} are evicted whenever
 * a new transfer starts.
 */
public class ChunkStreamManager {

    /**
     * A 40,000-byte payload split at this size yields three pieces of 16,384, 16,384 and 7,232
     * bytes.
     */
    public static final int CHUNK_SIZE = 16_384; // 16 KB
    /**
     * Idle limit compared against lastUpdated, which each accepted piece refreshes, so a transfer
     * survives as long as pieces keep arriving less than 60 s apart.
     */
    public static final long EXPIRY_MS  = 60_000L; // 60 s

    private final Map<String, ChunkTransfer> transfers = new ConcurrentHashMap<>();

    public static class ChunkTransfer {
        private final String transferId;
        private final byte   chunkType;
        private final int    totalChunks;
        private final long   totalSize;
        private final String label;
        private final long   timestamp;
        /**
         * Keyed by piece index; a repeated index overwrites the earlier bytes, so the map size
         * counts distinct indices rather than arrivals.
         */
        private final Map<Integer, byte[]> chunks = new ConcurrentHashMap<>();
        /**
         * volatile so that a refresh made in addChunk is visible to evictExpired running on
         * another thread.
         */
        private volatile long lastUpdated;

        public ChunkTransfer(StreamChunkInitPacket init) {
            this.transferId  = init.getTransferId();
            this.chunkType   = init.getChunkType();
            this.totalChunks = init.getTotalChunks();
            this.totalSize   = init.getTotalSize();
            this.label       = init.getLabel();
            this.timestamp   = init.getTimestamp();
            this.lastUpdated = System.currentTimeMillis();
        }

        /**
         * Negative indices and indices of totalChunks or more are ignored silently and do not
         * refresh the idle timer.
         */
        public void addChunk(int index, byte[] data) {
            if (index >= 0 && index < totalChunks) {
                chunks.put(index, data);
                lastUpdated = System.currentTimeMillis();
            }
        }

        /**
         * Only in-range indices are stored and duplicates overwrite, so the size reaches
         * totalChunks exactly when indices 0 to totalChunks-1 are all present; with totalChunks of
         * 0 or less this is true immediately.
         */
        public boolean isComplete() {
            return chunks.size() >= totalChunks;
        }

        /**
         * Concatenates pieces in index order, not arrival order, and throws on the first absent
         * index, so call it after isComplete; totalSize is not compared with the result.
         */
        public byte[] assemble() throws IOException {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            for (int i = 0; i < totalChunks; i++) {
                byte[] chunk = chunks.get(i);
                if (chunk == null) throw new IOException(
                        "Missing chunk " + i + " in transfer " + transferId);
                baos.write(chunk);
            }
            return baos.toByteArray();
        }

        /**
         * Hashes the reassembled bytes and compares the hex case-insensitively; any failure,
         * including a missing piece, yields false instead of an exception.
         */
        public boolean verifyChecksum(String expected) {
            try {
                return DigestUtil.sha256Hex(assemble()).equalsIgnoreCase(expected);
            } catch (Throwable e) {
                return false;
            }
        }

        public String getTransferId()  { return transferId;  }
        public byte getChunkType()     { return chunkType;   }
        public int getTotalChunks()    { return totalChunks; }
        public long getTotalSize()     { return totalSize;   }
        public String getLabel()       { return label;       }
        public long getTimestamp()     { return timestamp;   }
        public long getLastUpdated()   { return lastUpdated; }
        public int getReceivedCount()  { return chunks.size(); }
    }

    /**
     * Evicts first, then registers; an init carrying an id already in the map replaces that
     * transfer and discards its pieces.
     */
    public void startTransfer(StreamChunkInitPacket init) {
        evictExpired();
        transfers.put(init.getTransferId(), new ChunkTransfer(init));
    }

    public ChunkTransfer getTransfer(String transferId) {
        return transfers.get(transferId);
    }

    /**
     * Returns true only when this piece completes a known transfer; the transfer stays in the map
     * until removeTransfer is called.
     */
    public boolean addChunk(StreamChunkDataPacket data) {
        ChunkTransfer t = transfers.get(data.getTransferId());
        if (t != null) {
            t.addChunk(data.getChunkIndex(), data.getData());
            return t.isComplete();
        }
        return false;
    }

    public ChunkTransfer removeTransfer(String transferId) {
        return transfers.remove(transferId);
    }

    public void evictExpired() {
        long now = System.currentTimeMillis();
        // Removes every transfer whose last accepted piece is more than 60,000 ms old at this
        // moment.
        transfers.entrySet().removeIf(e -> now - e.getValue().getLastUpdated() > EXPIRY_MS);
    }

    /**
     * Every piece is chunkSize bytes except possibly the last; null or empty input returns an
     * immutable empty list.
     */
    public static List<byte[]> splitIntoChunks(byte[] data, int chunkSize) {
        if (data == null || data.length == 0) return Collections.emptyList();
        List<byte[]> out = new ArrayList<>();
        for (int offset = 0; offset < data.length; ) {
            int len   = Math.min(chunkSize, data.length - offset);
            byte[] chunk = new byte[len];
            System.arraycopy(data, offset, chunk, 0, len);
            out.add(chunk);
            offset += len;
        }
        return out;
    }
}
