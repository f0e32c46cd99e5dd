/*
 * Drives a color-list RecyclerView taken from the host Activity and stores the chosen pen color
 * per book in preferences. The constructor builds the list, and bindBook or setBookId picks whose
 * keys are used. show and dismiss fade the list and notify the listener. A pick flows from
 * ColorItemCallback through saveColorFrom into saveColor, which writes the color and its index
 * under keys ending in the current book id and reports the color.
 */
package app.colorpicker;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.recyclerview.widget.RecyclerView;

import app.prefs.PreferenceUtils;

import colorpicker.RectColorList;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.widget.color.AbsColorBean;
import com.renvozo.meitupic.modularembellish.R;

import java.lang.ref.WeakReference;

public class SnapPenColorPicker {
    /**
     * Held weakly, and every method that reads it returns early once it has been cleared.
     */
    private WeakReference<Context> contextRef;
    /**
     * Opaque white, returned by getSavedColor when no color was stored for a book.
     */
    public static final int DEFAULT_COLOR = Color.parseColor("#FFFFFF");
    private RecyclerView recyclerView;



    public interface ColorPickerListener {
        void onColorChanged(int color);
        void onDismiss();
        void onShow();
    }

    private ColorPickerListener listener;

    public SnapPenColorPicker(Context context) {
        contextRef = new WeakReference<>(context);
        setupPicker();
    }


    private long bookId;

    private RectColorList<AbsColorBean> colorPicker;


    public void bindBook(long bookId) {
        setBookId(bookId);

        Context c = contextRef.get();
        if (c == null) return;
        // The key is the prefix plus the id, so book 42 reads the key ending in index_42; with
        // nothing saved the list selects index 1.
        int index = PreferenceUtils.getIntWithDefault(c, "8220_sp_key_snap_pen_color_index_" + bookId, 1);
        colorPicker.selectIndex(index);
    }

    public void setListener6(ColorPickerListener listener6) {
        this.listener = listener6;
    }

    public void setBookId(long bookId) {
        this.bookId = bookId;
    }


    public void show() {
        Context context = contextRef.get();
        if (context == null) return;

        // Re-read on every show so the selection matches the last saved pick for the current book.
        int index = PreferenceUtils.getIntWithDefault(context, "8220_sp_key_snap_pen_color_index_" + bookId, 1);
        colorPicker.selectIndex(index);

        showIfHidden();
        if (listener != null) listener.onShow();
    }

    public void dismiss() {
        hideIfVisible();
        // The listener is told even when the list was already hidden.
        if (listener != null) listener.onDismiss();
    }


    public boolean isVisible() {
        return recyclerView != null && recyclerView.getVisibility() == View.VISIBLE;
    }

    public static int getSavedColor(long bookId) {
        // Static and based on the application context, so it works without a picker instance.
        return PreferenceUtils.getIntWithDefault(BaseApplication.getApplication(), "8220_sp_key_snap_pen_color_" + bookId, DEFAULT_COLOR);
    }

    private void hideIfVisible() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getVisibility() == View.VISIBLE) {
            animateVisibility(false);
        }
    }

    private void setupPicker() {
        Context context = contextRef.get();
        if (context == null) return;

        // The context must be an Activity whose layout contains rv_color_picker, or the cast
        // fails.
        recyclerView = ((Activity) context).findViewById(R.id.rv_color_picker);
        colorPicker = new RectColorList<>(recyclerView, new ColorItemCallback(this, context));
        colorPicker.setColors(colorPicker.getDefaultColors());
    }

    private void saveColor(Context context, AbsColorBean color, int index) {
        int value = color.getColor();
        // Both keys use the current bookId, so setBookId or bindBook must run first for picks to
        // land under the right book.
        PreferenceUtils.putInt2(context, "8220_sp_key_snap_pen_color_" + bookId, value);
        PreferenceUtils.putInt2(context, "8220_sp_key_snap_pen_color_index_" + bookId, index);
        if (listener == null) {
            return;
        }
        listener.onColorChanged(value);
    }

    private void showIfHidden() {
        if (recyclerView == null) {
            return;
        }
        // Also fades in when visible but below full alpha, e.g. stopped at 0.4 during a fade-out,
        // bringing alpha back to 1.
        if (recyclerView.getVisibility() != View.VISIBLE || recyclerView.getAlpha() < 1.0f) {
            animateVisibility(true);
        }
    }

    private void animateVisibility(final boolean visible) {
        if (recyclerView == null) {
            return;
        }
        // A 200 ms decelerating fade. The view becomes VISIBLE when a fade-in starts so it is
        // drawn throughout. It becomes INVISIBLE only after a fade-out ends, and keeps its layout
        // space.
        recyclerView
                .animate()
                .alpha(visible ? 1.0f : 0)
                .setInterpolator(new DecelerateInterpolator(2f))
                .setDuration(200L)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        if (visible) {
                            recyclerView.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (!visible) {
                            recyclerView.setVisibility(View.INVISIBLE);
                        }
                    }
                })
                .start();
    }


    public static void saveColorFrom(SnapPenColorPicker picker, Context context, AbsColorBean color, int index) {
        // Static entry point that lets ColorItemCallback reach the private saveColor.
        picker.saveColor(context, color, index);
    }


}
