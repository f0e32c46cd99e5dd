/*
 * Holds the engine's global settings in static fields shared by every caller: each setter
 * overwrites its value and the getters return it unchanged, except the frame rate, which is
 * rounded to whole frames (29.97 gives 30).
 */
package com.renvozo.media.mtmvcore;

import android.content.res.AssetManager;

/**
 * Stand-in for the global settings of the native video engine (not part of this build): it
 * keeps the values the app sets and gives them back; no engine reads them.
 */
public class MTMVConfig {
    private static AssetManager assetManager;
    private static int mvSizeWidth;
    private static int mvSizeHeight;
    private static long videoOutputBitrate = 4_000_000L;
    private static long audioOutputBitrate = 128_000L;
    private static float videoOutputFrameRate = 30f;
    private static float videoCrf;
    private static int videoGop;
    private static int vbvBufSize;
    private static int vbvBitrateMin;
    private static int vbvBitrateMax;
    private static int maxDecoderSize;
    private static int logLevel;
    private static boolean enableMediaCodec;
    private static boolean enableMsaa;
    private static boolean enableCleanPlayerCachedFrame;
    private static String videoTsPath;
    private static String audioTsPath;
    private static long tsSegmentDuration;

    public static void setAssetManager(AssetManager assets) {
        assetManager = assets;
    }

    public static void setMVSize(int width, int height) {
        mvSizeWidth = width;
        mvSizeHeight = height;
    }

    public static int getMVSizeWidth() {
        return mvSizeWidth;
    }

    public static int getMVSizeHeight() {
        return mvSizeHeight;
    }

    public static void setVideoOutputBitrate(long bitrate) {
        videoOutputBitrate = bitrate;
    }

    public static long getVideoOutputBitrate() {
        return videoOutputBitrate;
    }

    public static void setAudioOutputBitrate(long bitrate) {
        audioOutputBitrate = bitrate;
    }

    public static long getAudioOutputBitrate() {
        return audioOutputBitrate;
    }

    public static void setVideoOutputFrameRate(float frameRate) {
        videoOutputFrameRate = frameRate;
    }

    /** Whole frames per second, as the encoder takes it. */
    public static int getVideoOutputFrameRate() {
        return Math.round(videoOutputFrameRate);
    }

    public static void setVideoCRF(float crf) {
        videoCrf = crf;
    }

    public static void setVideoGop(int gop) {
        videoGop = gop;
    }

    public static void setVideoVBVBufSize(int size) {
        vbvBufSize = size;
    }

    public static void setVideoVBVBitrateRange(int min, int max) {
        vbvBitrateMin = min;
        vbvBitrateMax = max;
    }

    public static void setMaxDecoderSize(int size) {
        maxDecoderSize = size;
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void setEnableMediaCodec(boolean enable) {
        enableMediaCodec = enable;
    }

    public static void setEnableMSAA(boolean enable) {
        enableMsaa = enable;
    }

    public static void setEnableCleanPlayerCachedFrame(boolean enable) {
        enableCleanPlayerCachedFrame = enable;
    }

    public static String getVideoTSPath() {
        return videoTsPath;
    }

    public static String getAudioTSPath() {
        return audioTsPath;
    }

    public static long getTSSegmentDuration() {
        return tsSegmentDuration;
    }
}
