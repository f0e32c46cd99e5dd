/*
 * Static helpers that build one MTMVTimeLine from the native handles of a list of VideoInfo
 * objects. Other helpers change a background of an existing timeline, by video path or by RGB
 * colour. The overloads without an index use 0, and every helper ignores a null timeline.
 */
package com.renvozo.core.mveffect;

import com.renvozo.core.mvtexteffect.NativeBaseClass;
import com.renvozo.core.mvtexteffect.VideoInfo;
import com.renvozo.media.mtmvcore.MTMVTimeLine;

import java.util.List;

public class MvTimeline extends NativeBaseClass {

    private static native long nCreateTimeline(long[] instances);

    private static native void nChangeBackgroud(long instance, int foreground, String videoInfo);
    private static native void nChangeBackgroudColor(long instance, int foreground, float r, float g, float b);

    /**
     * 创建TimeLine
     */
    public static MTMVTimeLine createTimeline(List<VideoInfo> videoList) {
        long nativeTimeline = 0;
        MTMVTimeLine timeline = null;
        // A null or empty list returns null without calling native code; for three videos, a
        // long[3] of their handles in list order is passed.
        if(videoList != null && videoList.size() > 0){
            long[] videoInstance = new long[videoList.size()];
            for(int i = 0; i < videoList.size(); i++){
                videoInstance[i] = videoList.get(i).nativeInstance();
            }
            nativeTimeline = nCreateTimeline(videoInstance);
            timeline = new MTMVTimeLine(nativeTimeline, true);
        }
        return timeline;
    }

    /**
     * 更改背景（索引 0）
     */
    public static void changeBackgroud(MTMVTimeLine timeline, String videoPath) {
        // A null timeline is ignored silently.
        if(timeline != null){
            nChangeBackgroud(timeline.getNativeTimeLine(), 0, videoPath);
        }
    }

    /**
     * 更改背景颜色（索引 0）
     */
    public static void changeBackgroud(MTMVTimeLine timeline, float r, float g, float b) {
        // A null timeline is ignored, as in the path overload.
        if(timeline != null){
            nChangeBackgroudColor(timeline.getNativeTimeLine(), 0, r, g, b);
        }
    }

    /**
     * 更改指定索引的背景
     */
    public static void changeBackgroud(MTMVTimeLine timeline, int foreground, String videoPath) {
        // The index is forwarded unchecked.
        if(timeline != null){
            nChangeBackgroud(timeline.getNativeTimeLine(), foreground, videoPath);
        }
    }

    /**
     * 更改指定索引的背景颜色
     */
    public static void changeBackgroud(MTMVTimeLine timeline, int foreground, float r, float g, float b) {
        // Colour components and index are forwarded unchecked.
        if(timeline != null){
            nChangeBackgroudColor(timeline.getNativeTimeLine(), foreground, r, g, b);
        }
    }
}
