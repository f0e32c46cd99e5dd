/*
 * Wraps a progress bar for segmented video taking in a FrameLayout and forwards every call to
 * whichever child bar is present, preferring the SurfaceView-based one, which the constructor
 * creates and adds as the first child. Queries return zero, or null for the selection list, when
 * neither child exists. For the surface child, alpha is turned into visibility, and every
 * visibility change on the container is copied onto the child so the two always show or hide
 * together.
 */
package com.renvozo.app.meitucamera.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.FloatRange;

import java.util.ArrayList;
import java.util.List;

/**
 * TakeVideoBar 的 FrameLayout 形式容器类
 */

public class TakeVideoBar extends FrameLayout {

    /**
     * Created in the constructor; whenever it is non-null it takes priority over barView in every
     * forwarding method, including setAlpha and setVisibility.
     */
    private TakeVideoBarSurfaceView surfaceBar;
    private TakeVideoBarView barView;

    public TakeVideoBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceBar = new TakeVideoBarSurfaceView(context, attrs);
        // Draws the surface above the window's own content so the container cannot cover it; the
        // translucent format set next lets unpainted areas show what lies beneath instead of an
        // opaque fill.
        surfaceBar.setZOrderOnTop(true);
        surfaceBar.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        // addViewInLayout inserts the child at index 0 without requesting a new layout pass, which
        // is enough here because the view is still being constructed; the child fills the
        // container in both directions.
        addViewInLayout(surfaceBar, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Commands go to the surface bar when it exists; the plain view gets a differently named call
     * in its place, so pauseTake maps to deleteSection and resumeTake to reset.
     */
    public void pauseTake() {
        if (surfaceBar != null) {
            surfaceBar.pauseTake();
        } else if (barView != null) {
            barView.deleteSection();
        }
    }

    public void resumeTake() {
        if (surfaceBar != null) {
            surfaceBar.resumeTake();
        } else if (barView != null) {
            barView.reset();
        }
    }

    public void setSelectionList(ArrayList<Long> list) {
        if (surfaceBar != null) {
            surfaceBar.setSelectionList(list);
        } else if (barView != null) {
            barView.setSelectionList(list);
        }
    }

    /**
     * Same pattern as above: confirmDelete maps to startSection on the plain view, and
     * cancelDelete to endSection.
     */
    public void confirmDelete() {
        if (surfaceBar != null) {
            surfaceBar.confirmDelete();
        } else if (barView != null) {
            barView.startSection();
        }
    }

    public void cancelDelete() {
        if (surfaceBar != null) {
            surfaceBar.cancelDelete();
        } else if (barView != null) {
            barView.endSection();
        }
    }


    /**
     * 用于得到视频长度
     */
    public long getCurrentVideoDuration() {
        if (surfaceBar != null) {
            return surfaceBar.getCurrentVideoDuration();
        } else if (barView != null) {
            return barView.getCurrentVideoDuration();
        }
        // Zero is the fallback when no child bar exists; the other numeric getters below follow
        // the same rule.
        return 0;
    }

    public int getCurrentVideoSectionCount() {
        if (surfaceBar != null) {
            return surfaceBar.getCurrentVideoSectionCount();
        } else if (barView != null) {
            return barView.getCurrentVideoSectionCount();
        }
        return 0;
    }

    public float getCursorPos() {
        if (surfaceBar != null) {
            return surfaceBar.getCursorPos();
        } else if (barView != null) {
            return barView.getCursorPos();
        }
        return 0;
    }

    public float getLeastTakedTimeWidth() {
        if (surfaceBar != null) {
            return surfaceBar.getLeastTakedTimeWidth();
        } else if (barView != null) {
            return barView.getLeastTakedTimeWidth();
        }
        return 0;
    }

    public long getRemainDuration() {
        if (surfaceBar != null) {
            return surfaceBar.getRemainDuration();
        } else if (barView != null) {
            return barView.getRemainDuration();
        }
        return 0;
    }

    public List<Long> getSelectionList() {
        if (surfaceBar != null) {
            return surfaceBar.getSelectionList();
        } else if (barView != null) {
            return barView.getSelectionList();
        }
        // Null rather than an empty list when no child exists, so callers must check before
        // iterating.
        return null;
    }

    public int getTakedTimeArrayLength() {
        if (surfaceBar != null) {
            return surfaceBar.getTakedTimeArrayLength();
        } else if (barView != null) {
            return barView.getTakedTimeArrayLength();
        }
        return 0;
    }

    /**
     * SurfaceView 形式下以可见性代替透明度：完全不透明时显示，否则隐藏
     */
    @Override
    public void setAlpha(@FloatRange(from = 0.0, to = 1.0) float alpha) {
        if (surfaceBar != null) {
            // Only exactly 1.0 shows the bar. For example, alpha 0.99 or 0.5 hides it completely,
            // and the container's own alpha is left unchanged in this branch.
            if (alpha >= 1.0f) {
                // This goes through the overridden setVisibility below, so the surface child is
                // shown or hidden along with the container.
                setVisibility(View.VISIBLE);
            } else {
                setVisibility(View.GONE);
            }
        } else if (barView != null) {
            super.setAlpha(alpha);
        }
    }

    /**
     * 用于标识是否在删除画面
     *
     * @Param deleting true：表示在删除画面
     */
    public void setDeleingState(boolean deleting) {
        if (surfaceBar != null) {
            surfaceBar.setDeleingState(deleting);
        } else if (barView != null) {
            barView.setDeleingState(deleting);
        }
    }

    public void setITakeController(TakeController mITakeController) {
        if (surfaceBar != null) {
            surfaceBar.setITakeController(mITakeController);
        } else if (barView != null) {
            barView.setITakeController(mITakeController);
        }
    }

    public void setNeedToDrawLimitLine(boolean limit) {
        if (surfaceBar != null) {
            surfaceBar.setNeedToDrawLimitLine(limit);
        } else if (barView != null) {
            barView.setNeedToDrawLimitLine(limit);
        }
    }

    /**
     * 用于传入 TotalTime
     */
    public void setTotalTime(long mTotalTime) {
        if (surfaceBar != null) {
            surfaceBar.setTotalTime(mTotalTime);
        } else if (barView != null) {
            barView.setTotalTime(mTotalTime);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // The container is updated first, then the same value is pushed to the child, keeping both
        // visibilities equal.
        super.setVisibility(visibility);
        if (surfaceBar != null) {
            surfaceBar.setVisibility(visibility);
        } else if (barView != null) {
            barView.setVisibility(visibility);
        }
    }

    /**
     * Callbacks supplied from outside; this container never invokes them itself and only passes
     * the controller on through setITakeController.
     */
    public interface TakeController {

        void onTakeStart();

        void onTakeStop();

        boolean isTakeEnabled();

        void onSectionChanged(int sectionsCount);

        void onSectionSelected(int sectionIndex);

        void onConfirmDelete();

        void onCancelDelete();
    }
}
