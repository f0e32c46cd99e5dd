package com.renvozo.app.meitucamera.event;

/**
 * Asks the sticker pages to select a material: the page (tab) index and the material's id.
 */
public class MaterialSelectEvent {
    public int index;
    public long materialId;

    public MaterialSelectEvent(int index, long materialId) {
        this.index = index;
        this.materialId = materialId;
    }
}
