/*
 * Holds a handle to a native object created with a fixed text slot count and forwards per-slot
 * text, timing and color settings to it. The constructor must finish first, because every setter
 * and getter passes the stored handle, which stays 0 until nCreate returns. nativeInstance exposes
 * the handle to other code, and finalize hands it to nFinalizer.
 */
package com.renvozo.core.mvtexteffect;

import android.graphics.Color;

public class TextInfo extends NativeBaseClass{
	/**
	 * Native handle, 0 until the constructor's nCreate call returns.
	 */
	private long instance = 0;

	/**
     * 该类构造函数
     */
    public TextInfo(final int TotalTextCount) {
        // Creation runs inside trySyncRunNativeMethod, so if the library is not linked it is
        // loaded again and creation is tried once more.
        trySyncRunNativeMethod(new Runnable() {
            @Override
            public void run() {
                instance = nCreate(TotalTextCount);
            }});
    }

    /***
     * 设置字体路径
     * @param filePath 手机上的一个可访问的字体文件路径
     */
    public void setTypeface(String filePath) {
        nSetTypeface(instance, filePath);
    }

    /***
     * 设置TotalTextCount刻度TotalSize中对应位置的文字内容
     * @param index 文字顺序
     * @param text 文字内容
     */
    public void setText(int index, String text) {
    	if (text == null) {
            // Null becomes a single space so native code always gets a non-empty string; the
            // length passed is the Java UTF-16 char count.
            text = " ";
        }
        nSetText(instance, index, text, text.length());
    }

    /***
     * 设置TotalTextCount刻度TotalSize中对应位置文字显示时间
     * @param index 文字顺序
     * @param startTime 显示开始时间
     * @param endTime 显示结束时间
     */
    public void setTextTime(int index, int startTime, int endTime) {
        nSetTextTime(instance, index, startTime, endTime);
    }

    /***
     * 设置TotalTextCount刻度TotalSize中对应位置文字颜色
     * @param colors 颜色列表
     */
    public void setTextColor(int[] colors) {
    	int colorsLen = 0;
        // A null or empty array sets nothing; the assignment inside the condition captures the
        // length for the loop.
        if (colors == null || (colorsLen = colors.length) <= 0) {
            return;
        }
        // The array position is the slot index: colors[0] goes to slot 0, colors[1] to slot 1, and
        // so on.
        for (int nID = 0; nID < colorsLen; ++nID) {
            float r = Color.red(colors[nID]);
            float g = Color.green(colors[nID]);
            float b = Color.blue(colors[nID]);
            // Channels are scaled from 0-255 to 0-1, e.g. Color.RED (255, 0, 0) is sent as 1.0,
            // 0.0, 0.0; alpha is dropped.
            nSetTextColor(instance, nID, r/255.0f, g/255.0f, b/255.0f);
        }
    }

    /**
     * 设置mv文件的ID
     */
    public void setEffectID(int EffectID) {
    	nSetEffectID(instance, EffectID);
    }

    /**
     * 获取对应刻度预设的文字的开始显示时间
     */
    public int getTextStartTime(int index) {
        return nGetTextStartTime(instance, index);
    }

    /**
     * 获取对应刻度预设的文字的结束显示时间
     */
    public int getTextEndTime(int index) {
        return nGetTextEndTime(instance, index);
    }

    public long nativeInstance() {
        return instance;
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // super.finalize still runs if the native cleanup throws.
            nFinalizer(instance);
        } finally {
            super.finalize();
        }
    }

    private native long nCreate(int TotalTextCount);

    private native void nFinalizer(long instance);

    private native void nSetTypeface(long instance, String filePath);

    private native void nSetText(long instance, int index, String text, int length);

    private native void nSetTextTime(long instance, int index, int startTime, int endTime);

    private native void nSetTextColor(long instance, int index, float red, float green, float blue);

    private native void nSetEffectID(long instance, int EffectID);

    private native int nGetTextStartTime(long instance, int index);

    private native int nGetTextEndTime(long instance, int index);
}
