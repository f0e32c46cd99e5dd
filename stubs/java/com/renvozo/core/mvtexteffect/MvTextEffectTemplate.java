package com.renvozo.core.mvtexteffect;

import com.renvozo.media.mtmvcore.MTMVTimeLine;

/**
 * Stand-in for the native text-effect engine (a renderer; not part of this build): it binds the
 * timed texts of a TextInfo to a timeline, as the engine does before it draws them over the video.
 * Nothing is drawn.
 */
public class MvTextEffectTemplate {
    private final MTMVTimeLine timeline;
    private final TextInfo textInfo;

    private MvTextEffectTemplate(MTMVTimeLine timeline, TextInfo textInfo) {
        this.timeline = timeline;
        this.textInfo = textInfo;
    }

    public static MvTextEffectTemplate createTextEffectTemplate(MTMVTimeLine timeline, TextInfo textInfo) {
        if (timeline == null || textInfo == null) {
            return null;
        }
        return new MvTextEffectTemplate(timeline, textInfo);
    }
}
