/*
 * Video view that stores the rotation degree reported through onInfo, which photo patches combine
 * with their own right-angle rotation; it stays 0 until such a report arrives, and each callback
 * still reaches the parent.
 */
package com.renvozo.meitupic.meltenor.core.frame.patchedworld;

import android.content.Context;
import android.util.AttributeSet;

import com.renvozo.mtplayer.MediaInfo;
import com.renvozo.mtplayer.widget.MTVideoView;

public class PuzzleVideoView extends MTVideoView {

    private int videoInitDegree;

    public PuzzleVideoView(Context context) {
        super(context);
    }

    public PuzzleVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getVideoInitDegree() {
        return videoInitDegree;
    }

    @Override
    public boolean onInfo(MediaInfo info, int param, int arg1) {
        // info type 4 carries the rotation degree of the video
        if (param == 4) {
            videoInitDegree = arg1;
        }
        return super.onInfo(info, param, arg1);
    }
}
