package dh;

import app.media.timeline2.MVEditor;

/**
 * A part of the editor told when the editor has been set up.
 */
public interface TimelineListener {
    void onEditorInit(MVEditor editor);
}
