/*
 * Base for editor components built around one edit-info object, with final methods that attach an
 * editor and timeline, detach the timeline and release, each logging and then calling an
 * overridable hook. Attaching an editor also takes its component group as the TimeConverter.
 * Subclasses change behavior only through the on* hooks, because the fields are private and the
 * lifecycle methods are final.
 */
package editor.component;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.renvozo.media.mtmvcore.MTMVTimeLine;

import app.media.timeline2.MVEditor;
import app.player.util.MediaLog;

/**
 * 抽象编辑器组件
 *
 * @param <EditorComponentEditInfo> 此编辑器所对应的编辑实体
 */
public abstract class AbstractEditorComponent<EditorComponentEditInfo extends com.renvozo.library.media.model.edit.a_2> {

    private boolean editable = false;
    private MTMVTimeLine timeLine;
    private MVEditor editor;
    private EditorComponentEditInfo editInfo;
    /**
     * Assigned only in attachEditor, so it stays null until an editor is attached.
     */
    private TimeConverter timeConverter;

    protected AbstractEditorComponent(@NonNull EditorComponentEditInfo editInfo) {
        this.editInfo = editInfo;
    }

    /**
     * Not final, unlike the attach methods, so an override can bypass onApplyEditInfo.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public void applyEditInfo() {
        MediaLog.logDebug("AbsEditorComponent", "applyEditInfo");
        onApplyEditInfo();
    }

    protected void onApplyEditInfo() {
        MediaLog.logDebug("AbsEditorComponent", "onApplyEditInfo");
    }

    /**
     * 关联入editor
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public final void attachEditor(@NonNull MVEditor editor) {
        MediaLog.logDebug("AbsEditorComponent", "attachEditor");
        this.editor = editor;
        // Both the editor and its converter are stored before onAttachEditor runs.
        this.timeConverter = editor.getEditorComponentGroup();
        onAttachEditor(editor);
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public final void attachTimeLine(MTMVTimeLine timeLine) {
        MediaLog.logDebug("AbsEditorComponent", "attachTimeLine");
        this.timeLine = timeLine;
        onAttachTimeLine();
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public final void detachTimeLineForReCreate() {
        MediaLog.logDebug("AbsEditorComponent", "detachTimeLineForReCreate");
        // The hook runs while the timeline is still held; it is cleared only afterwards.
        onDetachTimeLineForReCreate();
        timeLine = null;
    }

    protected void onAttachEditor(@NonNull MVEditor editor) {
        MediaLog.logDebug("AbsEditorComponent", "onAttachEditor");
    }

    protected void onAttachTimeLine() {
        MediaLog.logDebug("AbsEditorComponent", "onAttachTimeLine");
    }

    protected void onDetachTimeLineForReCreate() {
        MediaLog.logDebug("AbsEditorComponent", "onDetachTimeLineForReCreate");
    }

    /**
     * EditorComponentEventDispatcher.notifyOnPauseBeforeSuper calls this on each registered
     * component; the default only logs.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public void onPauseBeforeSuper(boolean isFinishing) {
        MediaLog.logDebug("AbsEditorComponent", "onPauseBeforeSuper " + isFinishing);
    }

    /**
     * 在此释放所有持有的资源
     */
    protected void onRelease() {
        MediaLog.logDebug("AbsEditorComponent", "onRelease");
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public final void release() {
        MediaLog.logDebug("AbsEditorComponent", "release");

        // The editor reference is dropped before onRelease runs and the timeline after it, so
        // during the hook only the timeline is still held.
        editor = null;
        onRelease();

        timeLine = null;
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public void setEditable(boolean editable) {
        MediaLog.logDebug("AbsEditorComponent", "setEditable :" + editable);
        this.editable = editable;

    }
}
