/*
 * Keeps named makeup layers in insertion order and forwards each draw and each touch event to
 * every layer in that order. Adding under an existing tag replaces that layer but keeps its
 * original position, because LinkedHashMap keeps the first insertion order when a key is put
 * again.
 */
package com.renvozo.meitupic.modularbeautify.makeup;

import android.graphics.Canvas;
import android.view.MotionEvent;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 图层管理;图层动作分发类；涂层管理者
 *
 */
public class LayerManager {

    /**
     * Iteration follows insertion order, so later layers paint over earlier ones.
     */
    private LinkedHashMap<String, MakeupLayer> layers;

    public LayerManager() {
        this.layers = new LinkedHashMap<String, MakeupLayer>();
    }

    /**
     * 图层添加
     *
     * @param tag   图层的唯一标识，图层之间的tag不要重复
     * @param layer 图层对象
     */
    public void addLayer(String tag, MakeupLayer layer) {
        this.layers.put(tag, layer);
    }

    /**
     * 遍历所有图层进行渲染
     *
     * @param canvas 画布
     */
    public void drawAll(Canvas canvas) {
        for (Map.Entry<String, MakeupLayer> entry : layers.entrySet()) {
            MakeupLayer layer = entry.getValue();
            // Null entries can be stored, so they are skipped here and in touch dispatch.
            if (layer != null) {
                layer.draw(canvas);
            }
        }
    }

    /**
     * 遍历所有图层进行touch事件分发
     *
     * @param event MotionEvent
     */
    public void onTouchEvent(MotionEvent event) {
        for (Map.Entry<String, MakeupLayer> entry : layers.entrySet()) {
            MakeupLayer layer = entry.getValue();
            if (layer != null) {
                layer.onTouchEvent(event);
            }
        }
    }
}
