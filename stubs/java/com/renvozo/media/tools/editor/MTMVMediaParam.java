/*
 * Stand-in for the output settings of the maker's native video editor (not served by any
 * registry): it keeps what the app sets for one cut, concat or reverse; MTMVVideoEditor reads it.
 */
package com.renvozo.media.tools.editor;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class MTMVMediaParam {
    String outputPath;
    int outputWidth;
    int outputHeight;
    long videoOutputBitrate;
    float videoOutputFrameRate;
    double clipStart;
    double clipEnd = -1;
    float reverseStart;
    float reverseEnd = -1;
    final List<String> concatVideos = new ArrayList<>();
    final List<Bitmap> watermarks = new ArrayList<>();

    public void setOutputfile(String path) {
        outputPath = path;
    }

    public void setOutputfile(String path, int width, int height) {
        outputPath = path;
        outputWidth = width;
        outputHeight = height;
    }

    public void setVideoOutputBitrate(long bitrate) {
        videoOutputBitrate = bitrate;
    }

    public void setVideoOutputFrameRate(float frameRate) {
        videoOutputFrameRate = frameRate;
    }

    /** Crop rectangle of the shown frame and the time range in seconds. */
    public void setClipRegion(int left, int top, int width, int height, double startSec, double endSec) {
        clipStart = startSec;
        clipEnd = endSec;
    }

    /** Seconds of the source to play backwards. */
    public void setReverseInterval(float startSec, float endSec) {
        reverseStart = startSec;
        reverseEnd = endSec;
    }

    public void addConcatVideo(String path) {
        concatVideos.add(path);
    }

    public void addWatermark(Bitmap bitmap, int x, int y, int width, int height, double startSec, double durationSec) {
        watermarks.add(bitmap);
    }

    public String getOutputPath() {
        return outputPath;
    }
}
