/*
 * Holds the client's report: platform and loader version strings, the JVM arguments, and four
 * entry lists for mods, agents, jar findings and threads. write and read use the generic
 * writeEntries and readEntries helpers, which put an int count before the entries and hand each
 * entry to its type's own write or static read through method references. The client sends it only
 * inside a gzip chunk stream. Field order here is the wire format.
 */
package me.evrevex.purpurac.protocol.packets;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.evrevex.purpurac.internal.AgentEntry;
import me.evrevex.purpurac.internal.JarInspectionEntry;
import me.evrevex.purpurac.internal.ModEntry;
import me.evrevex.purpurac.internal.Packet;
import me.evrevex.purpurac.internal.PacketStreams;
import me.evrevex.purpurac.internal.ThreadEntry;

/**
 * Client to server: the telemetry report.
 */
public class TelemetryResponsePacket implements Packet {
    public static final int PACKET_ID = 4;

    /**
     * Filled from the source's server version, while loaderVersion comes from its getVersion.
     */
    private String platform;
    private String loaderVersion;
    private List<String> jvmArgs;
    private List<ModEntry> mods;
    private List<AgentEntry> agents;
    private List<JarInspectionEntry> jars;
    private List<ThreadEntry> threads;

    public TelemetryResponsePacket() {}

    public TelemetryResponsePacket(String platform, String loaderVersion, List<String> jvmArgs, List<ModEntry> mods,
                                   List<AgentEntry> agents, List<JarInspectionEntry> jars, List<ThreadEntry> threads) {
        this.platform = platform;
        this.loaderVersion = loaderVersion;
        this.jvmArgs = jvmArgs;
        this.mods = mods;
        this.agents = agents;
        this.jars = jars;
        this.threads = threads;
    }

    @Override
    public int getPacketId() {
        return PACKET_ID;
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        PacketStreams.writeString(out, platform);
        PacketStreams.writeString(out, loaderVersion);
        PacketStreams.writeStringList(out, jvmArgs);
        writeEntries(out, mods, ModEntry::write);
        writeEntries(out, agents, AgentEntry::write);
        writeEntries(out, jars, JarInspectionEntry::write);
        writeEntries(out, threads, ThreadEntry::write);
    }

    @Override
    public void read(DataInputStream in) throws IOException {
        platform = PacketStreams.readString(in);
        loaderVersion = PacketStreams.readString(in);
        jvmArgs = PacketStreams.readStringList(in);
        mods = readEntries(in, ModEntry::read);
        agents = readEntries(in, AgentEntry::read);
        jars = readEntries(in, JarInspectionEntry::read);
        threads = readEntries(in, ThreadEntry::read);
    }

    /**
     * These small interfaces let method references such as ModEntry::write and ModEntry::read
     * throw IOException, which the standard java.util.function types do not allow.
     */
    private interface EntryWriter<T> {
        void write(T entry, DataOutputStream out) throws IOException;
    }

    private interface EntryReader<T> {
        T read(DataInputStream in) throws IOException;
    }

    private static <T> void writeEntries(DataOutputStream out, List<T> entries, EntryWriter<T> writer) throws IOException {
        // The count goes first as a 4-byte int, then the entries in list order; an empty list
        // writes only 0.
        out.writeInt(entries.size());
        for (T entry : entries) {
            writer.write(entry, out);
        }
    }

    private static <T> List<T> readEntries(DataInputStream in, EntryReader<T> reader) throws IOException {
        // Calls the reader exactly count times, so a count of 3 reads three entries; a count of 0
        // or a negative count returns an empty list.
        int count = in.readInt();
        List<T> entries = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            entries.add(reader.read(in));
        }
        return entries;
    }

    public String getPlatform() {
        return platform;
    }

    public String getLoaderVersion() {
        return loaderVersion;
    }

    public List<String> getJvmArgs() {
        return jvmArgs;
    }

    public List<ModEntry> getMods() {
        return mods;
    }

    public List<AgentEntry> getAgents() {
        return agents;
    }

    public List<JarInspectionEntry> getJars() {
        return jars;
    }

    public List<ThreadEntry> getThreads() {
        return threads;
    }
}
