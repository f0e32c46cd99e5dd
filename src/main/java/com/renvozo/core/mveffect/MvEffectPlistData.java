/*
 * Java front end for one native MV plist data object, addressed by a handle given to the
 * constructor. Each public setter forwards its arguments unchanged, along with the handle, to the
 * matching private native method. Backgrounds are addressed by chapter index, foregrounds and
 * video frames by chapter index plus ff_index. Video settings are addressed by chapter index
 * alone. No setter checks the handle or validates any index, rectangle, colour or speed value on
 * the Java side.
 */
package com.renvozo.core.mveffect;

import android.graphics.Bitmap;

import com.renvozo.core.mvtexteffect.NativeBaseClass;

public class MvEffectPlistData extends NativeBaseClass {
    /**
     * Native handle; it stays 0 unless the Runnable given to trySyncRunNativeMethod in the
     * constructor runs.
     */
    private long instance = 0;

    /**
     * The handle is stored inside a Runnable handed to trySyncRunNativeMethod from
     * NativeBaseClass, not assigned directly.
     */
    public MvEffectPlistData(final long nativeInstance) {
        trySyncRunNativeMethod(new Runnable() {
            @Override
            public void run() {
                instance = nativeInstance;
            }
        });
    }

    /**
     * Every native method takes the handle as its first argument.
     */
    private native void nSetDuration(long instance, int duration);
    private native void nSetBackgroud(long instance, int index, String path);
    private native void nSetBackgroudBitmap(long instance, int index, Bitmap bitmap);
    private native void nSetBackgroudTime(long instance, int index, int time);
    private native void nSetForegroud(long instance, int index, int ff_index, String path);
    private native void nSetForegroudBitmap(long instance, int index, int ff_index, Bitmap bitmap);
    private native void nSetForegroudTime(long instance, int index, int ff_index, int time);
    private native void nSetBackgroudRect(long instance, float x, float y, float width, float height);
    private native void nSetForegroudRect(long instance, int index, float x, float y, float width, float height);
    private native void nSetVideoInfo(long instance, int index, int ff_index, String path);
    private native void nSetVideoBitmap(long instance, int index, int ff_index, Bitmap bitmap);
    private native void nSetVideoTime(long instance, int index, int start, int end);
    private native void nSetVideoRect(long instance, int index, float x, float y, float width, float height);
    private native void nSetVideoIsRepeat(long instance, int index, boolean is_repeat);
    private native void nSetVideoScale(long instance, int index, float scale);
    private native void nSetVideoAngle(long instance, int index, float angle);
    private native void nSetVideoFlip(long instance, int index, boolean h_flip, boolean v_flip);
    private native void nSetVideoTranslate(long instance, int index, float x, float y);
    private native void nSetVideoCut(long instance, int index, float x, float y, float width, float height);
    private native void nSetVideoSpeed(long instance, int index, float speed);
    private native void nSetVideoVolume(long instance, int index, float volume);
    private native void nSetBackcolor(long instance, float r, float g, float b);
    private native void nSetVideoMaskPath(long instance, int index, String mask_path);
    private native void nSetMvScale(long instance, float mv_cale);

    /**
     * Path form; the Bitmap overload below sets the same chapter background from decoded pixels
     * instead.
     */
    public void setBackgroud(int chaper_index, String file_path){
        nSetBackgroud(instance, chaper_index, file_path);
    }

    public void setBackgroud(int chaper_index, Bitmap bm){
        nSetBackgroudBitmap(instance, chaper_index, bm);
    }

    /**
     * The time value is passed through as an int, with no unit conversion in Java.
     */
    public void setBackgroudTime(int chaper_index, int time){
        nSetBackgroudTime(instance, chaper_index, time);
    }

    /**
     * ff_index picks which foreground within the chapter is set.
     */
    public void setForegroud(int chaper_index, int ff_index, String file_path){
        nSetForegroud(instance, chaper_index, ff_index, file_path);
    }

    public void setForegroud(int chaper_index, int ff_index, Bitmap bm){
        nSetForegroudBitmap(instance, chaper_index, ff_index, bm);
    }

    public void setForegroudTime(int chaper_index, int ff_index, int time){
        nSetForegroudTime(instance, chaper_index, ff_index, time);
    }

    /**
     * Takes no chapter index, so this rectangle is sent for the plist data as a whole.
     */
    public void setBackgroudRect(float x, float y, float width, float height){
        nSetBackgroudRect(instance, x, y, width, height);
    }

    /**
     * Unlike the background rectangle, a foreground rectangle is set per chapter.
     */
    public void setForegroudRect(int chaper_index, float x, float y, float width, float height){
        nSetForegroudRect(instance, chaper_index, x, y, width, height);
    }

    /**
     * The first argument goes into the native index slot and the second into the ff_index slot, in
     * the same order as setForegroud.
     */
    public void setVideoInfo(int ff_index, int chapter_index, String file_path){
        nSetVideoInfo(instance, ff_index, chapter_index, file_path);
    }

    /**
     * Bitmap counterpart of the path overload, with the same argument order.
     */
    public void setVideoInfo(int ff_index, int chapter_index, Bitmap mCropBitmap) {
        nSetVideoBitmap(instance, ff_index, chapter_index, mCropBitmap);
    }

    /**
     * Start and end are sent as two separate ints for one chapter, and Java does not check that
     * start precedes end.
     */
    public void setVideoTime(int chaper_index, int start, int end){
        nSetVideoTime(instance, chaper_index, start, end);
    }

    public void setVideoRect(int chaper_index, float x, float y, float width, float height){
        nSetVideoRect(instance, chaper_index, x, y, width, height);
    }

    public void setVideoIsRepeat(int chapter_index, boolean is_repeat) {
        nSetVideoIsRepeat(instance, chapter_index, is_repeat);
    }

    public void setVideoScale(int chapter_index, float scale) {
        nSetVideoScale(instance, chapter_index, scale);
    }

    public void setVideoAngle(int chapter_index, float a) {
        nSetVideoAngle(instance, chapter_index, a);
    }

    /**
     * Horizontal and vertical flips are independent booleans sent together in one call.
     */
    public void setVideoFlip(int chapter_index, boolean h, boolean v) {
        nSetVideoFlip(instance, chapter_index, h, v);
    }

    public void setVideoTranslate(int chapter_index, float x, float y) {
        nSetVideoTranslate(instance, chapter_index, x, y);
    }

    /**
     * Cut region in the same x, y, width, height form as setVideoRect.
     */
    public void setVideoCut(int chaper_index, float x, float y, float width, float height){
        nSetVideoCut(instance, chaper_index, x, y, width, height);
    }

    public void setVideoSpeed(int chaper_index, float speed){
        nSetVideoSpeed(instance, chaper_index, speed);
    }

    public void setVideoVolume(int chaper_index, float volume){
        nSetVideoVolume(instance, chaper_index, volume);
    }

    /**
     * Three float components, passed unscaled.
     */
    public void setBackcolor(float r, float g, float b){
        nSetBackcolor(instance, r, g, b);
    }

    public void setVideoMaskPath(int chapter_index, String mask_path){
        nSetVideoMaskPath(instance, chapter_index, mask_path);
    }

    /**
     * The mv_scale argument is sent unchanged to the native mv_cale parameter.
     */
    public void setMvScale(float mv_scale){
        nSetMvScale(instance, mv_scale);
    }

    public void setDuration(int duration){
        nSetDuration(instance, duration);
    }
}
