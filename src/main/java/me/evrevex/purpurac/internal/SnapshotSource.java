package me.evrevex.purpurac.internal;

import java.nio.file.Path;
import java.util.List;

/**
 * What the client reports about its platform, and where it sends its replies.
 */
public interface SnapshotSource {
    String getServerVersion();
    Path getGameDirectory();
    List<ModEntry> getMods();
    void sendPacket(byte[] data);
    String getVersion();
}
