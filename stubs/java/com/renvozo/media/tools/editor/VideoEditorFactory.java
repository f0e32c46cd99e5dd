/*
 * Stand-in for the maker's native video editor factory (not served by any registry): both kinds
 * of editor are the same MTMVVideoEditor stand-in.
 */
package com.renvozo.media.tools.editor;

import android.content.Context;

public class VideoEditorFactory {

    /** The hardware-codec editor. */
    public static MTMVVideoEditor obtainVideoEditor(Context context) {
        return new MTMVVideoEditor(context);
    }

    /** The software (FFmpeg) editor. */
    public static MTMVVideoEditor obtainFFmpegVideoEditor(Context context) {
        return new MTMVVideoEditor(context);
    }
}
