/*
 * Draws one text entity scaled to the view's full size, or nothing when none is set.
 * applyTextEntity prepares the entity through StickerTextUtils and keeps it only if that call
 * succeeds, then onDraw renders the kept entity. recentStickerIndex is only stored and returned.
 */
package com.renvozo.meitupic.modularembellish.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.renvozo.meitupic.meltenor.core.entities.StickerEntity;
import com.renvozo.meitupic.meltenor.core.entities.TextEntity;
import com.renvozo.meitupic.meltenor.core.sticker.StickerTextUtils;

/**
 * 预览效果展示
 *
 */
public class WatermarkPreview extends View {
    /**
     * -1 until setRecentStickerIndex is called.
     */
    int recentStickerIndex = -1;
    TextEntity textEntity;

    public WatermarkPreview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public WatermarkPreview(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public boolean applyTextEntity(TextEntity s) {
        // Null clears the entity and returns true without invalidate, so the old drawing stays
        // until the next redraw.
        if (s == null) {
            textEntity = null;
            return true;
        }
        boolean result = StickerTextUtils.getInstance().applyTextEntity(s, null, false, false);
        // On failure the previous entity is kept and redrawn, and false is returned.
        if (result) {
            textEntity = s;
        }
        invalidate();
        return result;
    }

    public int getRecentStickerIndex() {
        return this.recentStickerIndex;
    }

    public void setRecentStickerIndex(int recentStickerIndex) {
        this.recentStickerIndex = recentStickerIndex;
    }


    /**
     * Returns the current text entity as its StickerEntity supertype, or null when none is
     * applied.
     */
    public StickerEntity getStickerFactory() {
        return textEntity;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // textEntity ＝＝ null 画空页面
        if (textEntity != null) {
            StickerTextUtils.getInstance().draw(textEntity, canvas, getWidth(), getHeight());
        }
    }


}
