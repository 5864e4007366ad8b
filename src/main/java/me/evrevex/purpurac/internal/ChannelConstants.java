package me.evrevex.purpurac.internal;

/**
 * Shared constants for the PurpurAC plugin messaging channel.
 */
public final class ChannelConstants {

    public static final String NAMESPACE = "purpurac";
    public static final String PATH      = "main";
    public static final String CHANNEL   = NAMESPACE + ":" + PATH;

    private ChannelConstants() { }
}
