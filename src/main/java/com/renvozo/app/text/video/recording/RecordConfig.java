/*
 * Holds recording settings built through the nested builder. The builder fills defaults and lets
 * callers override encoding, sample rate, callback and the enabled flag, and build then copies
 * every builder value into a new config. The config exposes only getters, so a built config keeps
 * its settings.
 */
package com.renvozo.app.text.video.recording;

import android.os.Handler;

public class RecordConfig {

    /**
     * The rates run from highest to lowest; the builder takes index 3, so the default rate is
     * 8000.
     */
    public static final int[] sampleRates = new int[]{44100, 22050, 11025, 8000};
    private int bitDepth;
    private int encoding;
    private Handler handler;
    private int sampleRate;
    private ExtAudioRecorder.RecordCallback callback;
    private int channels;
    private int maxDuration;
    private boolean enabled;

    /**
     * The constructor is private, so instances come only from RecordConfigBuilder.build, which
     * passes itself in.
     */
    private RecordConfig(RecordConfigBuilder builder) {
        callback = builder.callback;
        enabled = builder.enabled;
        maxDuration = builder.maxDuration;
        sampleRate = builder.sampleRate;
        channels = builder.channels;
        encoding = builder.encoding;
        handler = builder.handler;
        bitDepth = builder.bitDepth;
    }

    public int getBitDepth() {
        return bitDepth;
    }

    public int getEncoding() {
        return encoding;
    }

    public Handler getHandler() {
        return handler;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public ExtAudioRecorder.RecordCallback getCallback() {
        return callback;
    }

    public int getChannels() {
        return channels;
    }

    public int getMaxDuration() {
        return maxDuration;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public static class RecordConfigBuilder {
        private ExtAudioRecorder.RecordCallback callback;
        private boolean enabled;
        private Handler handler;
        private int maxDuration;
        private int sampleRate;
        private int channels;
        private int bitDepth;
        private int encoding;

        /**
         * The builder has no setters for handler, maxDuration, channels or bitDepth, so these keep
         * their start values: maxDuration 120, one channel, bitDepth 16, and a null handler.
         * Callback also starts null and enabled starts false until they are set.
         */
        public RecordConfigBuilder() {
            maxDuration = 120;
            sampleRate = sampleRates[3];
            channels = 1;
            bitDepth = 16;
            encoding = 2;
        }

        /**
         * Each call creates a separate config, so later builder changes don't reach configs that
         * are already built.
         */
        public RecordConfig build() {
            return new RecordConfig(this);
        }

        /**
         * Setters return the builder so calls can chain, e.g. new
         * RecordConfigBuilder().setSampleRate(44100).setEnabled(true).build().
         */
        public RecordConfigBuilder setEncoding(int encoding) {
            this.encoding = encoding;
            return this;
        }

        /**
         * The value isn't checked against sampleRates, so any int is stored as given.
         */
        public RecordConfigBuilder setSampleRate(int sampleRate) {
            this.sampleRate = sampleRate;
            return this;
        }

        public RecordConfigBuilder setCallback(ExtAudioRecorder.RecordCallback callback) {
            this.callback = callback;
            return this;
        }

        public RecordConfigBuilder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }
    }
}
