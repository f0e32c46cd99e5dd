package com.renvozo.meitupic.framework.pushagent.helper;

import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.entities.TextEntity;

/**
 * A sticker the user made and stored: returned by CustomizedStickerHelper.addSticker and posted on
 * the event bus. target (also operation) is the sticker type the helper was made for: 0 picture
 * stickers, 1 video stickers.
 */
public class StickerAddedEvent {
    public final TextEntity entity;
    public final MaterialEntity material;
    public final int target;
    public final int operation;

    public StickerAddedEvent(TextEntity entity, int target) {
        this.entity = entity;
        this.material = entity;
        this.target = target;
        this.operation = target;
    }
}
