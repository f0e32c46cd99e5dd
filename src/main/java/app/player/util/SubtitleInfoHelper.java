/*
 * Turns a stored subtitle description into engine subtitle objects. createMTSubtitle builds one
 * from the text and plist files plus a start and duration, and applySubtitleInfo pushes text,
 * timing and display attributes onto an existing one. Both map the start and duration through the
 * TimeConverter first, so engine timing follows the playback speed rather than the stored source
 * position.
 */
package app.player.util;

import android.graphics.Color;

import com.renvozo.library.media.model.SubtitleInfo;
import com.renvozo.media.mtmvcore.MTSubtitle;

import editor.component.TimeConverter;

public class SubtitleInfoHelper {

    public static void applySubtitleInfo(TimeConverter timeConverter, SubtitleInfo subtitleInfo, MTSubtitle mtSubtitle) {
        // A null info or target only logs and returns, leaving the target unchanged.
        if (subtitleInfo == null || mtSubtitle == null) {
            MTMVLog.logDebug("SubtitleInfoHelper", "parameter cannot be null when applySubtitleInfoToMTSubtitle");
            return;
        }
        //字幕起点
        long startPos = subtitleInfo.getStartPos();
        //字幕在变速后的起始播放点
        //变速后startpos
        long speEndTime = timeConverter.getSpeedTime(startPos);
        // The duration is converted together with the original start, so the result can depend on
        // where the span begins and not only on its length.
        long mSpeDur = timeConverter.getSpeedDuration(startPos, subtitleInfo.getDuration());
        mtSubtitle.updateText(subtitleInfo.getTextFile());
        mtSubtitle.setStartPos(speEndTime);
        mtSubtitle.setDuration(mSpeDur);
        mtSubtitle.setVisible(subtitleInfo.getVisible());
        mtSubtitle.setTextUseColor(subtitleInfo.getTextUseColor());
        mtSubtitle.setTextAlphaPremultiplied(subtitleInfo.getTextAlphaPremultiplied());
        mtSubtitle.setScale(subtitleInfo.getScaleX(), subtitleInfo.getScaleY());
        mtSubtitle.setAlpha(subtitleInfo.getAlpha());
        // For the optional attributes below, -1 means unset and keeps the subtitle's current
        // value.
        if (subtitleInfo.getFlipFlag() != -1) {
            mtSubtitle.setFlip(subtitleInfo.getFlipFlag());
        }
        // A packed colour of -1 is also opaque white, so that exact colour is never applied
        // through this path.
        if (subtitleInfo.getTextColor() != -1) {
            int color = subtitleInfo.getTextColor();
            // Only the red, green and blue channels are passed on; the colour's alpha byte is
            // dropped.
            mtSubtitle.setTextColor(Color.red(color), Color.green(color), Color.blue(color));
        }
        // Size and centre each need both values set; a single -1 skips the whole pair.
        if (subtitleInfo.getTextWidth() != -1 && subtitleInfo.getTextHeight() != -1) {
            mtSubtitle.setTextWidthAndHeight(subtitleInfo.getTextWidth(), subtitleInfo.getTextHeight());
        }
        if (subtitleInfo.getCenterX() != -1 && subtitleInfo.getCenterY() != -1) {
            mtSubtitle.setCenter(subtitleInfo.getCenterX(), subtitleInfo.getCenterY());
        }
        if (subtitleInfo.getRotateAngle() != -1) {
            mtSubtitle.setRotateAngle(subtitleInfo.getRotateAngle());
        }
    }

    public static MTSubtitle createMTSubtitle(TimeConverter timeConverter, SubtitleInfo subtitleInfo) {
        if (subtitleInfo == null) {
            MTMVLog.logDebug("SubtitleInfoHelper", "parameter SubtitleInfo cannot be null when createMTSubtitle");
            return null;
        }
        // A null or empty text file path returns null instead of a subtitle, so callers must
        // handle null here as well as for a null info.
        if (subtitleInfo.getTextFile() == null || subtitleInfo.getTextFile().equals("")) {
            MTMVLog.logInfo("SubtitleInfoHelper", "SubtitleInfo TextFile path is empty!,create MTSubtitle failed!");
            return null;
        }
        //字幕起点
        long startPos = subtitleInfo.getStartPos();
        //字幕在变速后的起始播放点
        //变速后startpos
        long speEndTime = timeConverter.getSpeedTime(startPos);
        long mSpeDur = timeConverter.getSpeedDuration(startPos, subtitleInfo.getDuration());
        return new MTSubtitle(subtitleInfo.getTextFile(), subtitleInfo.getPlistFile(), speEndTime, mSpeDur);
    }
}
