/*
 * Stand-in for the maker's media player library (not served by any registry): the decoder
 * options of a player (1: hardware AVC, 2: hardware HEVC, 3: low-latency HEVC) and its flags.
 */
package com.renvozo.mtplayer;

public class PlayerConfig {
    private final boolean[] options = new boolean[4];
    private final boolean[] resets = new boolean[4];
    private boolean enabled;
    private boolean decoderConfigured;

    public PlayerConfig setOption(int option, boolean on) {
        options[option] = on;
        return this;
    }

    public boolean isEnabled(int option) {
        return options[option] && !resets[option];
    }

    /** Turns the decoder configuration flags on or off. */
    public PlayerConfig setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public long getDecoderConfigFlags() {
        return enabled ? 1L : 0L;
    }

    public void setDecoderConfigured(boolean configured) {
        decoderConfigured = configured;
    }

    /** A hardware decoder needs a surface before it starts. */
    public boolean needsSurface() {
        return decoderConfigured && (isEnabled(1) || isEnabled(2));
    }

    /** The option failed on this device: it stays off from now on. */
    public void markReset(int option) {
        resets[option] = true;
    }

    /** Copies the other config's values into this one (none when null). */
    public PlayerConfig merge(PlayerConfig other) {
        if (other != null) {
            System.arraycopy(other.options, 0, options, 0, options.length);
            System.arraycopy(other.resets, 0, resets, 0, resets.length);
            enabled = other.enabled;
            decoderConfigured = other.decoderConfigured;
        }
        return this;
    }
}
