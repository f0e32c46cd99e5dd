package com.renvozo.app.meitucamera;

import android.widget.SeekBar;

import com.renvozo.meitupic.meltenor.selector.MaterialSelectorBase;

/**
 * A face panel of the camera whose seek bar tunes the sticker selected in its material selector;
 * the fill light reads that sticker's front-flash brightness and colour.
 */
public interface CameraSeekBarHost {
    SeekBar getSeekBar();

    MaterialSelectorBase getMaterialSelector();
}
