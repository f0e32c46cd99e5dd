/*
 * Wraps a FontEntity for a selectable font list, adding a selection flag and exposing the entity's
 * id, name, path, thumbnails, URL and download state. Each getter asks the entity on every call,
 * so progress and status follow the entity's current values, while the selection flag lives only
 * in the wrapper.
 */
package com.renvozo.bean.textpic;

import androidx.annotation.NonNull;

import com.renvozo.bean.textpic.base.SelectableItem;
import com.renvozo.meitupic.meltenor.core.fonts.entity.FontEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TextPicFont implements SelectableItem, Serializable {
    private boolean selected;

    @NonNull
    private final FontEntity mFontEntity;

    /**
     * Private, so wrappers are created only through wrapList.
     */
    private TextPicFont(@NonNull FontEntity fontEntity) {
        mFontEntity = fontEntity;
    }

    /**
     * Produces one new wrapper per entity in the same order, each starting unselected; an empty
     * list gives an empty list.
     */
    public static List<TextPicFont> wrapList(@NonNull List<FontEntity> fontEntityList) {
        List<TextPicFont> textPicFontList = new ArrayList<>(fontEntityList.size());
        for (FontEntity fontEntity : fontEntityList) {
            textPicFontList.add(new TextPicFont(fontEntity));
        }
        return textPicFontList;
    }

    public int getDownloadProgress() {
        return mFontEntity.getDownloadProgress();
    }

    @NonNull
    public FontEntity getFontEntity() {
        return mFontEntity;
    }

    public String getFontName() {
        return mFontEntity.getFontName();
    }

    public String getFontPath() {
        return mFontEntity.getFontPath();
    }

    @Override
    public long getId() {
        return mFontEntity.getFontId();
    }

    public String getThumbnailForTint() {
        return mFontEntity.getThumbnailSelectedWhite();
    }

    public String getThumbnailSelected() {
        return mFontEntity.getThumbnailSelected();
    }

    public String getThumbnailUnSelected() {
        return mFontEntity.getThumbnailUnSelected();
    }

    public CharSequence getUrl() {
        return mFontEntity.getUrl();
    }

    /**
     * A font that is not online counts as downloaded whatever its status; an online one counts
     * only when the status equals 2.
     */
    public boolean isDownloaded() {
        return !mFontEntity.isOnline()
                || mFontEntity.getDownloadStatus() == 2;
    }

    /**
     * True only for an online font whose status equals 1, so a local font is never reported as
     * downloading.
     */
    public boolean isDownloading() {
        return mFontEntity.isOnline()
                && mFontEntity.getDownloadStatus() == 1;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
