package kn;

import androidx.annotation.NonNull;

import com.renvozo.meitupic.meltenor.core.fonts.entity.FontEntity;

import java.util.List;

/**
 * Hears the font presenter's results: the font the user picked, and the fonts that finished
 * downloading. Each listener takes what it needs.
 */
public interface StickerAnalyticsListener {

    default void onFontSelected(@NonNull FontEntity font) {
    }

    default void onDownloadedFonts(@NonNull List<FontEntity> fonts) {
    }
}
