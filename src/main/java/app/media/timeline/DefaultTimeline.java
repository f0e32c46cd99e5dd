/*
 * Timeline editor with no behavior of its own beyond BaseTimeLineEditor, built around an MVEditor.
 */
package app.media.timeline;

import app.media.timeline2.BaseTimeLineEditor;
import app.media.timeline2.MVEditor;

public class DefaultTimeline extends BaseTimeLineEditor {
    public DefaultTimeline(final MVEditor baseEditor) {
        super(baseEditor);
    }
}
