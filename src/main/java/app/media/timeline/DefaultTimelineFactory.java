/*
 * Builds the timeline editor for an MVEditor. It wraps the editor in a DefaultTimeline holding a
 * new, empty MTMVTimeLine. When the editor's info is an MVInfo, it adds each video metadata entry
 * through the inherited addVideoMetadata, passing the editor's save info, the per-video speed flag
 * and the frame and effect callbacks.
 */
package app.media.timeline;

import android.content.Context;

import androidx.annotation.NonNull;

import app.media.timeline2.AbsTimeLineFactory;
import app.media.timeline2.BaseTimeLineEditor;
import app.media.timeline2.MVEditor;
import app.player.util.MTMVLog;

import com.renvozo.library.media.model.MVSaveInfo;
import com.renvozo.library.media.model.mv.AbsMVMetadata;
import com.renvozo.library.media.model.mv.BaseMVInfo;
import com.renvozo.library.media.model.mv.MVInfo;
import com.renvozo.library.media.model.mv.VideoMetadata;
import com.renvozo.media.mtmvcore.MTITrack;
import com.renvozo.media.mtmvcore.MTMVTimeLine;

import java.util.List;

/**
 * 时间轴创建工厂
 *
 */

public class DefaultTimelineFactory extends AbsTimeLineFactory {

    @Override
    public BaseTimeLineEditor buildTimeLine(@NonNull Context context, @NonNull MVEditor editor) {
        BaseTimeLineEditor baseTimeLineEditor = new DefaultTimeline(editor);
        BaseMVInfo baseMVInfo = editor.getMVInfo();
        baseTimeLineEditor.setTimeLine(new MTMVTimeLine());

        // This one per-video speed setting is passed as the editable flag to every video added
        // below.
        boolean isEditable = editor.isEnableSeparateVideoSpeed();

        // The timeline is already attached, so a non-MVInfo input still returns a usable editor,
        // just with no tracks.
        if (!(baseMVInfo instanceof MVInfo)) {
            MTMVLog.logInfo("DefaultTimeLineFactory", "baseMVInfo instanceof MVInfo false return.");
            return baseTimeLineEditor;
        }

        MVInfo mvInfo = (MVInfo) baseMVInfo;
        MVSaveInfo mvSaveInfo = editor.getMVSaveInfo();
        List<AbsMVMetadata> metadataList = mvInfo.getMetadata();

        // Fetched once and shared by every video added in the loop.
        MTITrack.before_fl_image beforeFlImage = editor.getBeforeFlImage();
        MTITrack.after_fl_image afterFlImage = editor.getAfterFlImage();
        MTITrack.VFXFuncCallback vfxFuncCallback = editor.getVFXFuncCallback();

        for (AbsMVMetadata metadata : metadataList) {
            // Metadata entries that are not VideoMetadata are skipped and add nothing to the
            // timeline.
            if (metadata instanceof VideoMetadata) {
                VideoMetadata videoMetadata = (VideoMetadata) metadata;
                addVideoMetadata(context, editor, mvSaveInfo, baseTimeLineEditor, videoMetadata, isEditable, beforeFlImage, afterFlImage, vfxFuncCallback);
            }
        }

        return baseTimeLineEditor;
    }

}
