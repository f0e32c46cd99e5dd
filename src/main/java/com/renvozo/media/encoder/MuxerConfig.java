/*
 * Holds the encoder and container settings that AVRecorder reads: video size, frame rate,
 * bitrates, key-frame interval, audio format, the muxer that supplies the output path, and
 * optional HLS playlist settings. MuxerConfigBuilder fills in defaults, picks the muxer from the
 * output name and lets callers override fields. Its build method then copies everything into a new
 * MuxerConfig.
 */
package com.renvozo.media.encoder;

import android.util.Log;

import com.renvozo.media.mtmvcore.MTMVConfig;

import java.io.File;

import util.Checks;

public class MuxerConfig {

    private Muxer muxer;
    private int width;
    private int height;
    private int frameRate;
    private int videoBitrate;
    private int iFrameInterval;
    private int sampleRate;
    private int audioBitrate;
    private int audioChannels;
    private File outputFile;
    /**
     * HLS is off by default, with no playlist or pattern and normal speed; AVRecorder passes the
     * three HLS values on only when hlsEnabled is true.
     */
    private boolean hlsEnabled = false;
    private String playlistName = null;
    private String segmentPattern = null;
    private float speed = 1.0f;

    public boolean isHlsEnabled() {
        return hlsEnabled;
    }

    public void setHlsEnabled(boolean hlsEnabled) {
        this.hlsEnabled = hlsEnabled;
    }

    public String getPlaylistName() {
        return playlistName;
    }

    public void setPlaylistName(String name) {
        this.playlistName = name;
    }

    public String getSegmentPattern() {
        return segmentPattern;
    }

    public void setSegmentPattern(String pattern) {
        this.segmentPattern = pattern;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    /**
     * These package-private getters are read by AVRecorder.applyConfig in the same package.
     */
    int getFrameRate() {
        return frameRate;
    }

    int getVideoBitrate() {
        return videoBitrate;
    }

    int getIFrameInterval() {
        return iFrameInterval;
    }

    int getSampleRate() {
        return sampleRate;
    }

    int getAudioBitrate() {
        return audioBitrate;
    }

    int getAudioChannels() {
        return audioChannels;
    }

    int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public void setOutputFile(File outputFile) {
        this.outputFile = outputFile;
    }

    public Muxer getMuxer() {
        return muxer;
    }


    /**
     * Delegates to the muxer instead of using outputFile, so the path is the one the muxer was
     * created with.
     */
    public String getOutputPath() {
        return muxer.getOutputPath();
    }

    public MuxerConfig(Muxer muxer, int width, int height, int videoBitrate, int iFrameInterval, int audioChannels, int sampleRate, int audioBitrate, int frameRate) {
        this.width = width;
        this.height = height;
        this.videoBitrate = videoBitrate;
        this.iFrameInterval = iFrameInterval;
        this.audioChannels = audioChannels;
        this.sampleRate = sampleRate;
        this.frameRate = frameRate;
        this.audioBitrate = audioBitrate;
        this.muxer = Checks.check(muxer);
    }

    public static class MuxerConfigBuilder {
        private Muxer muxer;
        private int width;
        private int height;
        /**
         * The default frame rate is set here rather than in initDefaults, which does not touch it.
         */
        private int frameRate = 30;
        private int videoBitrate;
        private int iFrameInterval;
        private int sampleRate;
        private int audioBitrate;
        private int audioChannels;
        private File outputFile;
        private boolean hlsEnabled = false;
        private String playlistName = null;
        private String segmentPattern = null;
        private float speed = 1.0f;

        public MuxerConfigBuilder(String outputFormat) {
            // Defaults maxTracks to 2.
            this(outputFormat, 2);
        }

        private void initDefaults() {
            width = 1280;
            height = 720;

            // Both bitrates come from the global MTMVConfig, read when the builder is constructed.
            videoBitrate = (int) MTMVConfig.getVideoOutputBitrate();
            iFrameInterval = 3;
            sampleRate = 44100;
            audioBitrate = (int) MTMVConfig.getAudioOutputBitrate();
            audioChannels = 2;
        }

        /**
         * Creates the muxer according to the output format.
         *
         * @param outputFormat The output filename for the muxed data.
         */
        public MuxerConfigBuilder(String outputFormat, int maxTracks) {
            initDefaults();

            // contains matches anywhere in the string, and .m3u8 is tested first. Any name
            // containing .m3u8, even one that also contains .mp4, leaves muxer null.
            if (outputFormat.contains(".m3u8")) {
                return;
            }

            if (outputFormat.contains(".mp4")) {
                muxer = Mp4Muxer.create(
                        outputFormat,
                        Muxer.FORMAT.MPEG4,
                        maxTracks);
            } else {
                // Any name containing neither .mp4 nor .m3u8 fails at construction.
                throw new RuntimeException("Unexpected muxer output. Expected a .mp4 or .m3u8. Got: "
                        + outputFormat);
            }
        }

        public MuxerConfigBuilder setResolution(int width, int height) {
            this.width = width;
            this.height = height;
            // Rounds each side up to a multiple of 16. For example, 1080 gives (1080 + 15) / 16 =
            // 68, and 68 times 16 is 1088, while 720 stays 720.
            this.width = ((width + 15) / 16) * 16;
            this.height = ((height + 15) / 16) * 16;
            Log.d("AVFormatConfig", "Input width " + width + " height " + height + " output size width " + this.width + " height " + this.height);
            return this;
        }

        public MuxerConfigBuilder setFrameRate(int frameRate) {
            this.frameRate = frameRate;
            return this;
        }

        public MuxerConfigBuilder setVideoBitrate(int videoBitrate) {
            this.videoBitrate = videoBitrate;
            return this;
        }

        public MuxerConfigBuilder setAudioBitrate(int audioBitrate) {
            this.audioBitrate = audioBitrate;
            return this;
        }

        public MuxerConfigBuilder setSegmentPattern(String segmentPattern) {
            this.segmentPattern = segmentPattern;
            // Any non-empty pattern turns HLS on. Null or empty leaves the flag as it was, so
            // nothing in the builder turns it off again.
            if (segmentPattern != null && segmentPattern.length() > 0) {
                this.hlsEnabled = true;
            }

            return this;
        }

        public MuxerConfigBuilder setPlaylistName(String playlistName) {
            this.playlistName = playlistName;
            if (playlistName != null && playlistName.length() > 0) {
                this.hlsEnabled = true;
            }

            return this;
        }

        public MuxerConfigBuilder setSpeed(float speed) {
            this.speed = speed;
            return this;
        }

        /**
         * The HLS name, pattern and speed are copied only when HLS is on; otherwise the config
         * keeps its defaults, even if setSpeed was called.
         */
        public MuxerConfig build() {
            MuxerConfig AVConfig = new MuxerConfig(muxer, width, height, videoBitrate, iFrameInterval, audioChannels, sampleRate, audioBitrate, frameRate);
            AVConfig.setOutputFile(outputFile);
            AVConfig.setHlsEnabled(hlsEnabled);

            if (hlsEnabled) {
                AVConfig.setPlaylistName(playlistName);
                AVConfig.setSegmentPattern(segmentPattern);
                AVConfig.setSpeed(speed);
            }
            return AVConfig;
        }
    }
}
