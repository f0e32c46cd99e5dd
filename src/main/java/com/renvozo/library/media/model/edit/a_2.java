package com.renvozo.library.media.model.edit;

/**
 * The base of the edit info that an editor component works on (editor.component's
 * AbstractEditorComponent is typed by it).
 */
public abstract class a_2 {
}
