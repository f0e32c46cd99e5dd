/*
 * Models one edit in a painting session as a stroke, mask, removal or settings step, chosen by
 * `type`, plus static helpers that walk an ordered list of such edits. The factory methods fill
 * only the fields their type uses and leave the rest null or zero. `eraseStrokesUnder` clears
 * `visible` on strokes and `updateMaskFlags` sets `active` on masks. `convertToPixelPoints` and
 * the query methods then read those flags, so the flags must be current before conversion.
 * Conversion turns visible strokes into segment pairs and the mask points that survive later
 * removals into single-point pairs.
 */
package com.renvozo.meitupic.modularembellish.magicphoto;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvozo.meitupic.modularembellish.MvMagicPhoto.PointPairHolder;
import com.renvozo.pug.core.PugLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DaubAction {

    /**
     * Set only through the factories: createStroke gives 0, createMask and createMaskPath give 1,
     * createRemoval gives 2 and createSettings gives 3.
     */
    public final int type;  //0-笔刷  1-遮罩  2-擦除  3-设置
    /**
     * Set for strokes, removals and single-path masks; null for compound masks and settings.
     */
    public final Path path;
    /**
     * Point samples for strokes, removals and single-path masks (closed == null); null for the
     * other kinds.
     */
    public final List<PointF> points;
    /**
     * Only createStroke passes real bounds; every other factory leaves all four at zero.
     */
    public final float boundLeft;
    public final float boundTop;
    public final float boundRight;
    public final float boundBottom;
    public final int width;
    /**
     * Set only by createMask, together with pointLists, which holds one point list per child path.
     */
    public final List<Path> paths;

    public final ArrayList<ArrayList<PointF>> pointLists;
    /**
     * Half the side of the square area a removal covers around each of its points; only
     * createRemoval sets it, and it is zero otherwise.
     */
    @FloatRange(from = 0.0f, to = 1.0f)
    public final float radius;

    /**
     * Null marks a single-path mask that reads `points`. True marks a compound mask that reads
     * `pointLists`. False adds no points anywhere and, in updateMaskFlags, cancels the nearest
     * earlier true mask.
     */
    @Nullable
    public final Boolean closed;

    /**
     * Only createSettings sets speed and strength; they are zero for every other kind.
     */
    @IntRange(from = 0, to = 100)
    public final int speed;
    @IntRange(from = 0, to = 100)
    public final int strength;

    /**
     * Cleared by eraseStrokesUnder once any stroke point falls under an eraser; invisible strokes
     * are skipped during conversion.
     */
    public boolean visible = true;
    /**
     * Written by updateMaskFlags for masks whose closed is non-null; inactive masks contribute no
     * points.
     */
    public boolean active = true;

    private DaubAction(int type, Path path, int speed, int strength, int width,
                       float boundLeft, float boundTop, float boundRight,
                       float boundBottom, List<PointF> points, float radius,
                       List<Path> paths, ArrayList<ArrayList<PointF>> pointLists,
                       @Nullable Boolean closed) {
        this.type = type;
        this.path = path;
        this.speed = speed;
        this.strength = strength;
        this.width = width;
        this.boundLeft = boundLeft;
        this.boundTop = boundTop;
        this.boundRight = boundRight;
        this.boundBottom = boundBottom;
        this.points = points;
        this.radius = radius;
        this.paths = paths;
        this.pointLists = pointLists;
        this.closed = closed;
    }

    /**
     * 将笔迹与遮罩转换为点对列表，遮罩点会先去掉被擦除的部分
     *
     * @param actions Action集合
     * @return 点对列表
     */
    @NonNull
    public static ArrayList<PointPairHolder> convertToPixelPoints(@NonNull ArrayList<DaubAction> actions) {
        long picStart = System.currentTimeMillis();
        ArrayList<PointPairHolder> result = new ArrayList<>();
        if (actions.isEmpty()) {
            return result;
        }
        ArrayList<PointF> pixelLoopPoints = new ArrayList<>();
        //复用RectF容器
        RectF rectF = new RectF();
        // Order matters: a removal only deletes mask points gathered from masks earlier in the
        // list, so a mask added after a removal keeps all its points.
        for (DaubAction action : actions) {
            if (action.type == 0) {
                if (action.visible) {
                    List<PointF> alphaPoints = action.points;
                    // A stroke of n points gives n-1 consecutive segments; a stroke with zero or
                    // one point gives none.
                    for (int i = 0, j = 1; i < alphaPoints.size() - 1; i++, j++) {
                        PointPairHolder pointPair = new PointPairHolder();
                        pointPair.startPoint.x = alphaPoints.get(i).x;
                        pointPair.startPoint.y = alphaPoints.get(i).y;
                        pointPair.endPoint.x = alphaPoints.get(j).x;
                        pointPair.endPoint.y = alphaPoints.get(j).y;
                        result.add(pointPair);
                    }
                }
            } else if (action.type == 1) {
                if (action.active) {
                    if (action.closed == null) {
                        pixelLoopPoints.addAll(action.points);
                    } else if (action.closed) {
                        for (List<PointF> childPoints : action.pointLists) {
                            pixelLoopPoints.addAll(childPoints);
                        }
                    }
                }
            } else if (action.type == 2) {
                // With no mask points gathered yet there is nothing to delete, so the removal is
                // skipped.
                if (pixelLoopPoints.isEmpty()) {
                    continue;
                }
                List<PointF> erasePoints = action.points;
                for (PointF erasePoint : erasePoints) {
                    // The area is a square, not a circle. For example, radius 10 at (50,50) gives
                    // left 40, top 40, right 60, bottom 60.
                    rectF.set(erasePoint.x - action.radius, erasePoint.y - action.radius, erasePoint.x + action.radius, erasePoint.y + action.radius);
                    Iterator<PointF> loopPointIt = pixelLoopPoints.iterator();
                    while (loopPointIt.hasNext()) { //迭代器删除
                        PointF p = loopPointIt.next();
                        // RectF.contains is half-open, so with the square above a point at (55,45)
                        // is removed but one at exactly x = 60 stays.
                        if (rectF.contains(p.x, p.y)) {
                            loopPointIt.remove();
                        }
                    }
                }
            }
        }
        // Mask points become degenerate pairs whose start and end are the same point, and they
        // come after all stroke segments.
        for (PointF point : pixelLoopPoints) {
            PointPairHolder pointPair = new PointPairHolder();
            pointPair.startPoint.x = pointPair.endPoint.x = point.x;
            pointPair.startPoint.y = pointPair.endPoint.y = point.y;
            result.add(pointPair);
        }
        PugLog.printLevel1("MagicPhotoDaubAction", "convertPixelLoopPoints: time=" + (System.currentTimeMillis() - picStart));
        return result;
    }

    /**
     * 是否有未被擦除的笔迹
     */
    public static boolean hasVisibleStroke(@NonNull ArrayList<DaubAction> actions) {
        // True as soon as any stroke still has `visible` set; an empty list gives false.
        for (DaubAction action : actions) {
            if (action.type == 0) {
                if (action.visible) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 是否有生效的非复合遮罩
     */
    public static boolean hasActiveEraser(@NonNull ArrayList<DaubAction> actions) {
        // Despite its name, this checks masks, not removals: it is true only for an active
        // single-path mask (closed == null), so compound masks never count.
        for (DaubAction action : actions) {
            if (action.type == 1) {
                if (action.active) {
                    if (action.closed == null) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The factories differ only in which constructor slots they fill, and each passes its fixed
     * type code.
     */
    public static DaubAction createStroke(Path path, int width, float boundLeft, float boundTop, float boundRight, float boundBottom, List<PointF> points) {
        return new DaubAction(0, path, 0, 0, width, boundLeft, boundTop, boundRight, boundBottom, points, 0, null, null, null);
    }

    public static DaubAction createMask(List<Path> paths, ArrayList<ArrayList<PointF>> pointLists, @Nullable Boolean isClosed) {
        return new DaubAction(1, null, 0, 0, 0, 0, 0, 0, 0, null, 0, paths, pointLists, isClosed);
    }

    public static DaubAction createRemoval(Path path, List<PointF> points, float radius) {
        return new DaubAction(2, path, 0, 0, 0, 0, 0, 0, 0, points, radius, null, null, null);
    }

    public static DaubAction createMaskPath(Path path, List<PointF> points) {
        return new DaubAction(1, path, 0, 0, 0, 0, 0, 0, 0, points, 0, null, null, null);
    }

    public static DaubAction createSettings(int speed, int strength) {
        return new DaubAction(3, null, speed, strength, 0, 0, 0, 0, 0, null, 0, null, null, null);
    }

    /**
     * 遍历现有的笔迹，被橡皮覆盖到的笔迹设为不可见
     *
     * @return 是否有笔迹被擦除
     */
    public static boolean eraseStrokesUnder(@NonNull List<DaubAction> edits, @NonNull DaubAction eraserEdit) {
        // Expects eraserEdit.points to be non-null, as createRemoval supplies. It hides a whole
        // stroke as soon as any one of its points lies in any eraser square, and returns whether
        // at least one stroke was hidden by this call.
        boolean erased = false;
        RectF rectF = new RectF();
        for (DaubAction e : edits) {
            if (e.type == 0) {
                if (e.visible) {
                    for (PointF eraserPoint : eraserEdit.points) {
                        rectF.set(eraserPoint.x - eraserEdit.radius, eraserPoint.y - eraserEdit.radius,
                                eraserPoint.x + eraserEdit.radius, eraserPoint.y + eraserEdit.radius);
                        for (PointF strokePoint : e.points) {
                            if (rectF.contains(strokePoint.x, strokePoint.y)) {
                                e.visible = false;
                                erased = true;
                                // Only leaves the scan of this stroke's points; the outer loop
                                // keeps testing the remaining eraser points.
                                break;
                            }
                        }
                    }
                }
            }
        }
        return erased;
    }

    /**
     * Returns true on the first point of any active mask that lies inside a square of half-side
     * daubEdit.radius around any of daubEdit's points.
     */
    public static boolean hasOverlapWithMask(@NonNull List<DaubAction> edits, @NonNull DaubAction daubEdit) {
        RectF rectF = new RectF();
        for (DaubAction e : edits) {
            if (e.type == 1) {
                if (e.active) {
                    for (PointF screenPoint : daubEdit.points) {
                        rectF.set(screenPoint.x - daubEdit.radius, screenPoint.y - daubEdit.radius,
                                screenPoint.x + daubEdit.radius, screenPoint.y + daubEdit.radius);
                        // Single-path masks are tested through points and compound masks through
                        // pointLists; masks with closed == false are never tested.
                        if (e.closed == null) {
                            for (PointF point : e.points) {
                                if (rectF.contains(point.x, point.y)) {
                                    return true;
                                }
                            }
                        } else if (e.closed) {
                            for (List<PointF> childPoints : e.pointLists) {
                                for (PointF point : childPoints) {
                                    if (rectF.contains(point.x, point.y)) {
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Walks the list from newest to oldest so that each subtracting mask disables the nearest
     * older closed mask.
     */
    public static void updateMaskFlags(@NonNull ArrayList<DaubAction> maskEdits) {
        if (maskEdits.isEmpty()) {
            return;
        }
        boolean isSubtracted = false;
        // Example for [A true, B false, C true]: C stays active; B is deactivated and sets the
        // pending flag; A is then deactivated and the flag resets. Two false masks in a row still
        // cancel only one true mask.
        for (int i = maskEdits.size() - 1; i >= 0; i--) {
            DaubAction edit = maskEdits.get(i);
            if (edit.type == 1) {
                // Single-path masks (closed == null) are left untouched and do not consume a
                // pending subtraction.
                if (edit.closed != null) {
                    if (edit.closed) {
                        if (isSubtracted) {
                            edit.active = false;
                            isSubtracted = false;
                        } else {
                            edit.active = true;
                        }
                    } else {
                        edit.active = false;
                        isSubtracted = true;
                    }
                }
            }
        }
    }
}
