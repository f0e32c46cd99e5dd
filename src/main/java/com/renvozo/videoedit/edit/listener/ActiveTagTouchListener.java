package com.renvozo.videoedit.edit.listener;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvozo.util.ContextUtils2;
import com.renvozo.videoedit.edit.video.VideoEditHelper;
import com.renvozo.videoedit.edit.widget.PlayTimer;

import java.util.List;

import app.video.timeline.TimelineSegment;

/**
 * Moves the active tag of a tag view on the editor's timeline: the select area's edges (one edge
 * at a time) or the tag view's long-press drag (both edges at once) move its start and end, kept
 * inside [minTime, maxTime], no shorter than the timer's minimum and no longer than the max
 * duration. Each move is told on as a change of time (the moved ms); the drag's begin and end are
 * told too.
 */
public abstract class ActiveTagTouchListener extends TimelineSnapListener {

    /** A tag view: its tags and the active one. */
    public interface EventTimeListener {
        @Nullable
        TimelineSegment getActiveItem();

        void setActiveItem(@Nullable TimelineSegment activeItem);

        @NonNull
        List<TimelineSegment> getData();
    }

    private static final int MODE_LEFT = 1;
    private static final int MODE_RIGHT = 2;

    private final EventTimeListener tagView;
    private final float snapPx;
    private long maxDuration = Long.MAX_VALUE;

    public ActiveTagTouchListener(@NonNull EventTimeListener tagView, @NonNull Context context) {
        super(context);
        this.tagView = tagView;
        snapPx = ContextUtils2.dpToPx(context, 8f);
    }

    /** The time the playhead stands at (the sticker menu's listeners name it getTimelineTime). */
    public long getCurrentTime() {
        return getTimelineTime();
    }

    public long getTimelineTime() {
        PlayTimer timer = getTimeLine();
        return timer == null ? 0L : timer.getTime();
    }

    /** The timeline's timer (the sticker menu's listeners name it getTimelineEntity). */
    @Nullable
    public PlayTimer getTimeLine() {
        return getTimelineEntity();
    }

    @Nullable
    public PlayTimer getTimelineEntity() {
        return null;
    }

    /** The active tag moved by delta ms; with needUpdate only the views redraw, else the time follows. */
    public abstract void onTimeChanged(long delta, boolean needUpdate);

    /** A drag of the active tag begins (the sticker menu's listeners: onTagCommitted). */
    public void onDragStart() {
        onTagCommitted();
    }

    public void onTagCommitted() {
    }

    /** The drag ended (the sticker menu's listeners: onTagReleased). */
    public void onDragEnd() {
        onTagReleased();
    }

    public void onTagReleased() {
    }

    public void setMaxDuration(long maxDuration) {
        this.maxDuration = maxDuration > 0 ? maxDuration : Long.MAX_VALUE;
    }

    /** The tag that moves from now on: snaps to the clips' edges, within the video. */
    public void bindItem(@Nullable VideoEditHelper helper, @NonNull TimelineSegment item) {
        updateSnapPoints(helper);
        if (helper != null) {
            setMinTime(0L);
            setMaxTime(helper.getTotalDurationMs());
        }
    }

    /** The time to show while dragging: the dragged edge of the active tag (null: none active). */
    @Nullable
    public Long getSeekTime() {
        TimelineSegment item = tagView.getActiveItem();
        if (item == null) return null;
        return getMode() == MODE_RIGHT ? item.getEndTime() : item.getStartTime();
    }

    /** getSeekTime, as the sticker menu's listeners call it. */
    @Nullable
    public Long getTimelineValue() {
        return getSeekTime();
    }

    protected void onTagMoved(long delta, boolean forward) {
        onTimeChanged(delta, forward);
    }

    @Override
    public long getSnapThreshold() {
        PlayTimer timer = getTimeLine();
        return timer == null ? 0L : timer.lengthToTime(snapPx);
    }

    @Nullable
    @Override
    public PlayTimer getSnapMarker() {
        return getTimeLine();
    }

    @Override
    public void onSelectAreaEnd() {
        onDragStart();
    }

    @Override
    public boolean onSelectAreaMove(long start, long end, boolean isSnap) {
        TimelineSegment item = tagView.getActiveItem();
        if (item == null || (start == 0L && end == 0L)) return false;
        if (start != 0L && end != 0L) {
            // both edges: the whole tag moves (a subclass may snap it)
            if (checkJump(start, isSnap)) return true;
            long delta = Math.max(getMinTime() - item.getStartTime(), Math.min(start, getMaxTime() - item.getEndTime()));
            if (delta == 0L) return false;
            item.setStartTime(item.getStartTime() + delta);
            item.setEndTime(item.getEndTime() + delta);
            onTagMoved(delta, isSnap);
            return true;
        }
        PlayTimer timer = getTimeLine();
        long minDuration = timer == null ? 0L : timer.getMinDuration();
        long delta;
        if (start != 0L) {
            long target = item.getStartTime() + start;
            target = Math.max(target, Math.max(getMinTime(), item.getEndTime() - maxDuration));
            target = Math.min(target, item.getEndTime() - minDuration);
            delta = target - item.getStartTime();
            item.setStartTime(target);
        } else {
            long target = item.getEndTime() + end;
            target = Math.min(target, item.getStartTime() + Math.min(getMaxTime() - item.getStartTime(), maxDuration));
            target = Math.max(target, item.getStartTime() + minDuration);
            delta = target - item.getEndTime();
            item.setEndTime(target);
        }
        if (delta == 0L) return false;
        onTagMoved(delta, isSnap);
        return true;
    }

    @Override
    public void reset() {
        super.reset();
        onDragEnd();
    }
}
