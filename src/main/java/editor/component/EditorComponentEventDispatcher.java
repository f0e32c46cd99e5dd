/*
 * Keeps a list of editor components and forwards pause notifications to each one in the order they
 * were added.
 */
package editor.component;

import app.player.util.MediaLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 编辑器组件事件派发器
 */
public class EditorComponentEventDispatcher {

    private final List<AbstractEditorComponent> components = new ArrayList<>();

    public void addEditorComponents(List<AbstractEditorComponent> components) {
        if (components == null || components.isEmpty()) {
            MediaLog.logDebug("EditorComponentEventDispatcher", "addEditorComponent is null");
            return;
        }
        // Appends without checking for duplicates, so a component added twice is notified twice.
        this.components.addAll(components);
    }

    public void clearComponents() {
        components.clear();
    }

    /**
     * Every component's onPauseBeforeSuper receives the same isFinishing flag.
     */
    public void notifyOnPauseBeforeSuper(boolean isFinishing) {
        MediaLog.logDebug("EditorComponentEventDispatcher", "notifyOnPauseBeforeSuper " + isFinishing);
        if (components.isEmpty()) {
            MediaLog.logDebug("EditorComponentEventDispatcher", "editorComponent is empty");
            return;
        }
        for (AbstractEditorComponent component : components) {
            component.onPauseBeforeSuper(isFinishing);
        }
    }
}
