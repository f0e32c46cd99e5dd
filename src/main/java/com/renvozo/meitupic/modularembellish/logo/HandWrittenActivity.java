/*
 * Hosts a screen where the user draws a logo on a HandWrittenView, picks brush or eraser settings
 * in a paint panel or reuses an earlier logo from a recent panel, and then saves the result. The
 * view reports stroke start, stroke end and gesture changes back through listener callbacks, and
 * these keep the undo button, the tips hint and the panel container up to date. Both panels share
 * one container; each is added once and is afterwards only shown or hidden. onSingleTap is the
 * common path that closes the container and syncs the paint button, and confirming saves the
 * bordered bitmap through LogoHelper inside a progress dialog task.
 */
package com.renvozo.meitupic.modularembellish.logo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.renvozo.album2.logo.LogoEntity;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.library.uxkit.widget.MtprogressDialog;
import com.renvozo.meitupic.modularembellish.R;
import com.renvozo.meitupic.modularembellish.logo.view.HandWrittenView;

import java.util.HashMap;
import java.util.Map;

import app.textsticker.logo.RecentFragment;
import app.textsticker.logo.TextPaintFragment;

import logo.LogoAdapter;

import ui.BitmapUtils;

import logo2.LogoHelper;

/**
 * 手绘LOGO  Activity
 */
public class HandWrittenActivity extends AppCompatActivity
        implements View.OnClickListener, HandWrittenView.StrokeListener,
        TextPaintFragment.PaintListener, LogoAdapter.OnLogoSelectedListener {

    private HandWrittenView handWrittenView;

    /**
     * Alpha given to the undo and recent buttons while they are disabled; enabled buttons use 1.
     */
    private float disabledAlpha = 0.3f;
    /**
     * Current brush color, taken from the "key_write_color" extra (white by default) and replaced
     * when a recent logo is picked; it also preselects the paint panel's color.
     */
    private int writeColor;

    private View tipsLayout;

    private TextView paintButton;
    private TextView undoButton;
    private View fragmentContainer;

    private TextPaintFragment paintFragment;
    private RecentFragment recentFragment;

    /**
     * Keys already reported by onGestureChanged, in the form mode_size_color, so each pen, size
     * and color combination is sent to analytics once per activity instance; only a key's presence
     * matters, and the value is always "1".
     */
    private HashMap<String, String> loggedEvents = new HashMap(5);

    /**
     * 初始化 UI
     */
    private void initView() {
        handWrittenView = findViewById(R.id.main_view);
        handWrittenView.setListener(this);
        writeColor = getIntent().getIntExtra("key_write_color", Color.WHITE);
        handWrittenView.setDefaultColor(writeColor);

        // Deferred with post so the cached bitmap is applied on a later UI-thread pass rather than
        // during onCreate.
        handWrittenView.post(() -> {
            restoreCachedBitmap();
        });

        handWrittenView.setGestureCallback((mode, size, color) -> {
            onGestureChanged(mode, size, color);
        });


        paintButton = findViewById(R.id.btn_paint);
        TextView recentBtn = findViewById(R.id.btn_recent);
        paintButton.setOnClickListener(this);
        recentBtn.setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_ok).setOnClickListener(this);
        undoButton = findViewById(R.id.btn_undo);
        undoButton.setOnClickListener(this);
        tipsLayout = findViewById(R.id.hand_written_tips_ll);
        fragmentContainer = findViewById(R.id.fragment_container);

        // With no recent logos the recent button is disabled and dimmed, so its click cannot reach
        // showRecentFragment.
        if (LogoHelper.getRecentLogos().size() == 0) {
            findViewById(R.id.btn_recent).setEnabled(false);
            findViewById(R.id.btn_recent).setAlpha(disabledAlpha);
        }
    }

    /**
     * When LogoHelper holds a cached source bitmap, a mutable copy is loaded into the view so
     * drawing changes the copy rather than the cached bitmap; the tips are then hidden and undo is
     * refreshed. With no cached bitmap nothing happens.
     */
    private void restoreCachedBitmap() {
        if (LogoHelper.sourceBitmap != null) {
            tipsLayout.setVisibility(View.GONE);
            handWrittenView.setProcessBitmap(LogoHelper.sourceBitmap.copy(LogoHelper.sourceBitmap.getConfig(), true));
            onDrawEnd();
        }
    }

    /**
     * 对手势进行统计，同一种笔、粗细和颜色的组合只统计一次
     *
     * @param mode  1 橡皮擦   0 画笔
     * @param size  当前笔粗细
     * @param color 当前笔颜色
     */
    private void onGestureChanged(int mode, int size, int color) {
        // 需要区分橡皮擦还是画笔
        String key = mode + "_" + size + "_" + color;
        // Example: mode 0, size 12, color 0xFFFF0000 gives key "0_12_-65536"; the first time, the
        // category, color "#ffff0000" and size "12" are reported, and repeats are skipped. Eraser
        // gestures (mode 1) report only the category.
        String value = loggedEvents.get(key);
        if (value == null) {
            HashMap<String, String> eventMap = new HashMap<>(3);
            eventMap.put("分类", mode == 1 ? "橡皮檫" : "画笔");
            if (mode == 0) {
                eventMap.put("字体颜色", "#" + Integer.toHexString(color));
                eventMap.put("字体粗细", String.valueOf(size));
            }
            EventReporter.onEvent("logowritmake_stickerseraser", eventMap);
            loggedEvents.put(key, "1");
        }
        // Any gesture clears the recent panel's selection, so no recent logo stays highlighted
        // once the drawing changes.
        if (recentFragment != null) {
            recentFragment.clearSelection();
        }
    }

    private void exitEditor() {
        finish();
    }

    /**
     * 显示画笔界面
     */
    private void showPaintFragment() {
        // The first call looks for a fragment the manager restored under its tag. Later calls with
        // the panel in eraser mode only switch back to brush, close the panel through onSingleTap
        // and return without showing it.
        if (paintFragment == null) {
            paintFragment = (TextPaintFragment) getSupportFragmentManager().findFragmentByTag("fragment_tag_paint");
        }
        else if (paintFragment.isEraserMode()) {
            tipsLayout.setVisibility(View.GONE);
            paintFragment.setModeAndRefresh(0);
            handWrittenView.setMode(0);
            onSingleTap();
            return;
        }
        fragmentContainer.setVisibility(View.VISIBLE);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (recentFragment != null) {
            transaction.hide(recentFragment);
        }
        // When no paint fragment exists yet, the recent fragment is also created and hidden, so
        // both panels share the container from the start; the new paint fragment gets the current
        // color.
        if (paintFragment == null) {
            if (recentFragment == null) {
                recentFragment = new RecentFragment();
                transaction.add(R.id.fragment_container, recentFragment, "fragment_tag_recent");
                transaction.hide(recentFragment);
            }
            paintFragment = new TextPaintFragment();
            paintFragment.setSelectedIndex(writeColor);
            transaction.add(R.id.fragment_container, paintFragment, "fragment_tag_paint");
        }
        else if (paintFragment.isHidden()) {
            transaction.show(paintFragment);
        }
        // Committed synchronously, allowing state loss, so the fragment is attached before the
        // mode calls below run.
        transaction.commitNowAllowingStateLoss();
        tipsLayout.setVisibility(View.GONE);
        // Mode 0 is brush and mode 1 is eraser, as in onGestureChanged.
        paintFragment.setModeAndRefresh(0);
        handWrittenView.setMode(0);
    }

    /**
     * 显示最近使用界面
     */
    private void showRecentFragment() {
        fragmentContainer.setVisibility(View.VISIBLE);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (paintFragment != null) {
            transaction.hide(paintFragment);
        }
        // A fragment restored under its tag is reused before a new one is created, so the
        // container does not end up with two recent fragments.
        if (recentFragment == null) {
            recentFragment = (RecentFragment) getSupportFragmentManager().findFragmentByTag("fragment_tag_recent");
        }
        if (recentFragment == null) {
            recentFragment = new RecentFragment();
            transaction.add(R.id.fragment_container, recentFragment, "fragment_tag_recent");
        }
        else if (recentFragment.isHidden()) {
            transaction.show(recentFragment);
        }
        transaction.commitNowAllowingStateLoss();
        tipsLayout.setVisibility(View.GONE);
    }

    @Override
    public void onLogoSelected(LogoEntity logoEntity) {
        // Picking a recent logo applies its stored color to the brush, the panel and the view,
        // replaces the canvas with the image loaded from its save path, and then closes the panel.
        writeColor = logoEntity.getHandWriteColor();
        if (paintFragment != null) {
            paintFragment.setSelectedIndex(writeColor);
        }
        handWrittenView.setDefaultColor(writeColor);
        handWrittenView.setProcessBitmap(BitmapUtils.loadBitmap(logoEntity.getSave_path()));
        onSingleTap();
    }

    @Override
    public void onTextSizeChanged(int size, boolean isSizeChangeStart) {
        handWrittenView.onTextSizeChanged(size, isSizeChangeStart);
    }

    @Override
    public void onSingleTap() {
        // The paint button shows the eraser icon and label while the paint panel is in eraser
        // mode, and the brush ones otherwise; bounds are set to the intrinsic size because
        // setCompoundDrawables does not size drawables itself.
        if (paintFragment != null && paintFragment.isEraserMode()) {
            Drawable drawable = getResources().getDrawable(R.drawable.meitu_text__logo_write_eraser_icon);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            paintButton.setCompoundDrawables(null, drawable, null, null);
            paintButton.setText(R.string.meitu_text__logo_eraser);
        } else {
            Drawable drawable = getResources().getDrawable(R.drawable.meitu_text__logo_paint_icon);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            paintButton.setCompoundDrawables(null, drawable, null, null);
            paintButton.setText(R.string.meitu_text__logo_paint);
        }
        fragmentContainer.setVisibility(View.GONE);
        // The tips reappear only when the canvas is empty.
        if (!handWrittenView.hasDrawing()) {
            tipsLayout.setVisibility(View.VISIBLE);
        }
        onDrawEnd();
    }

    @Override
    public void onDrawStart() {
        if (tipsLayout.getVisibility() == View.VISIBLE) {
            tipsLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onColorChanged(int color) {
        handWrittenView.onColorChanged(color);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An OK result for request code 1 is passed on as OK and this screen closes as well; any
        // other result is ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open panel first; the screen is left only when the container is not
        // shown.
        if (fragmentContainer != null && fragmentContainer.isShown()) {
            onSingleTap();
        }
        else {
            exitEditor();
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_cancel) {
            exitEditor();
        }
        else if (id == R.id.btn_ok) {
            // An empty canvas finishes the screen without saving or setting a result.
            if (!handWrittenView.hasDrawing()) {
                finish();
                return;
            }
            Bitmap bitmap = handWrittenView.getProcessBitmap();
            if (bitmap != null) {
                new MtprogressDialog(this, false) {
                    @Override
                    public void runTask() {
                        HashMap<String, String> eventValues = new HashMap<>(2);
                        // "历史" is "1" when the view has a background and is not dirty, and "0"
                        // otherwise.
                        eventValues.put("历史", (handWrittenView.hasBackground && !handWrittenView.dirty) ? "1" : "0");
                        eventValues.put("字体颜色", "#" + Integer.toHexString(handWrittenView.getColor()));
                        EventReporter.onEvent("logowritmake_ok_click", eventValues);
                        // The bitmap is saved after LogoHelper.addCutoutBorder; RESULT_OK with the
                        // final color under "key_write_color" is set only on success, but the
                        // activity finishes either way.
                        boolean isSuccess = LogoHelper.saveHandWriteLogo(LogoHelper.addCutoutBorder(bitmap), handWrittenView.getColor());
                        if (isSuccess) {
                            Intent intent = new Intent();
                            intent.putExtra("key_write_color", handWrittenView.getColor());
                            HandWrittenActivity.this.setResult(Activity.RESULT_OK, intent);
                        }
                        HandWrittenActivity.this.finish();
                    }
                }.show();
            }
        }
        else if (id == R.id.btn_undo) {
            // Read before undo, so the recent selection is cleared only when this undo removed the
            // background, for example when undoing back past a loaded recent logo.
            boolean perviousHasBackground = handWrittenView.hasBackground;
            handWrittenView.undo();
            onDrawEnd();
            if (perviousHasBackground && !handWrittenView.hasBackground) {
                if (recentFragment != null) {
                    recentFragment.clearSelection();
                }
            }
        }
        else if (id == R.id.btn_paint) {
            // The brush click is reported only when the panel is not in eraser mode, because in
            // eraser mode the click just switches back to brush.
            if (paintFragment == null || !paintFragment.isEraserMode()) {
                EventReporter.onEvent("logowritmake_pbclick");
            }
            showPaintFragment();
        }
        else if (id == R.id.btn_recent) {
            EventReporter.onEvent("logowritmake_historyclick");
            showRecentFragment();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meitu_text__activity_hand_written);
        initView();
        // Sets the undo button's initial state; restoring a cached bitmap refreshes it again
        // later.
        onDrawEnd();
    }

    @Override
    public void setMode(int mode) {
        handWrittenView.setMode(mode);
        if (mode == 1) {
            onSingleTap();
        }
    }

    @Override
    public void onDrawEnd() {
        // Undo is enabled exactly when the view reports a drawing, and is dimmed to disabledAlpha
        // otherwise.
        if (handWrittenView.hasDrawing()) {
            undoButton.setEnabled(true);
            undoButton.setAlpha(1f);
        }
        else {
            undoButton.setEnabled(false);
            undoButton.setAlpha(disabledAlpha);
        }
    }
}
