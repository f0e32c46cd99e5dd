package app.sticker2;

import com.renvozo.meitupic.meltenor.core.entities.TextEntity;

/**
 * The video editor's text menu, as the text-template page calls it: the template being edited, and
 * a newly picked template (with the sub-category the page opened on).
 */
public interface TextEntityCallback {
    TextEntity getCurrentTextEntity();

    void onTextEntitySelected(long subCategoryId, TextEntity textEntity);
}
