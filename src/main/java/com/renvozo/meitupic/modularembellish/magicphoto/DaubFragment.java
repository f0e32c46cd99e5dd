/*
 * Bottom tool bar for the painting mode: four tabs that act like toggle buttons, plus a help
 * button. Tapping a tab selects it alone, or deselects everything if it was already selected.
 * Every tap reports an analytics event and tells the listener the new tab index. The view fields
 * are bound in onViewCreated before any selection happens, and the animation-path tab is selected
 * by default.
 */
package com.renvozo.meitupic.modularembellish.magicphoto;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import clickutil.RapidActionGuard;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.meitupic.modularembellish.R;
import com.renvozo.pug.core.PugLog;
import com.renvozo.util.DrawableUtils;

import java.util.HashMap;

public class DaubFragment extends Fragment implements View.OnClickListener {

    /**
     * Each tab has a clickable layout that carries the selected state and an icon that is tinted
     * once.
     */
    private LinearLayout animationPathLayout;
    private ImageView animationPathIcon;
    private LinearLayout protectPenLayout;
    private ImageView protectPenIcon;
    private LinearLayout speedLayout;
    private ImageView speedIcon;
    private LinearLayout eraserLayout;
    private ImageView eraserIcon;

    /**
     * Optional, and may be null until setListener runs. Selections made while it is null are not
     * reported to it.
     */
    @Nullable
    private DaubFragmentListener listener;

    private void tintIcon(ImageView imageView, @DrawableRes int resId) {
        // Every icon gets the same tint color, so selected and unselected states rely on the
        // layout's selected state rather than on the icon drawable.
        imageView.setImageDrawable(DrawableUtils.getTintedDrawable(imageView.getContext(), resId, R.color.beauty_velnedor_item_black_icon_light_color));
    }

    private void initIcons(View root) {
        tintIcon(animationPathIcon, R.drawable.meitu_magicphoto__daub_animation);
        tintIcon(protectPenIcon, R.drawable.meitu_magicphoto__daub_protect_pen);
        tintIcon(speedIcon, R.drawable.meitu_magicphoto__daub_speed);
        tintIcon(eraserIcon, R.drawable.meitu_magicphoto__daub_eraser);
        // The initial selection reaches the listener only if setListener was called before the
        // view was created.
        selectTab(LEVEL_1_ANIMATION_PATH);
    }

    public static DaubFragment newInstance() {
        Bundle bundle = new Bundle();
        DaubFragment fragment = new DaubFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Tab indices handed to onTabSelected. Note that the eraser is 2 and speed is 3, unlike their
     * order on screen in bindClicks.
     */
    private static final int LEVEL_1_INVALID = -1;       //无效一级标签
    private static final int LEVEL_1_ANIMATION_PATH = 0; //动画路径
    private static final int LEVEL_1_PROTECT_PEN = 1;    //保护笔
    private static final int LEVEL_1_ERASER = 2;         //橡皮
    private static final int LEVEL_1_SPEED = 3;          //速度

    /**
     * 选择一级列表 tab。同一时刻只有一个标签被选中
     *
     * @param index 一级标签
     */
    private void selectTab(int index) {
        // Needs the layout fields from onViewCreated. An index outside these cases changes no
        // layout but is still passed to the listener.
        switch (index) {
            case LEVEL_1_INVALID:
                animationPathLayout.setSelected(false);
                protectPenLayout.setSelected(false);
                speedLayout.setSelected(false);
                eraserLayout.setSelected(false);
                break;
            case LEVEL_1_ANIMATION_PATH:
                animationPathLayout.setSelected(true);
                protectPenLayout.setSelected(false);
                speedLayout.setSelected(false);
                eraserLayout.setSelected(false);
                break;
            case LEVEL_1_PROTECT_PEN:
                animationPathLayout.setSelected(false);
                protectPenLayout.setSelected(true);
                speedLayout.setSelected(false);
                eraserLayout.setSelected(false);
                break;
            case LEVEL_1_SPEED:
                animationPathLayout.setSelected(false);
                protectPenLayout.setSelected(false);
                speedLayout.setSelected(true);
                eraserLayout.setSelected(false);
                break;
            case LEVEL_1_ERASER:
                animationPathLayout.setSelected(false);
                protectPenLayout.setSelected(false);
                speedLayout.setSelected(false);
                eraserLayout.setSelected(true);
                break;
        }
        // The listener also receives LEVEL_1_INVALID (-1) when the user deselects the current tab.
        if (listener != null) {
            listener.onTabSelected(index);
        }
    }

    private void bindClicks(View root) {
        animationPathLayout.setOnClickListener(this);
        protectPenLayout.setOnClickListener(this);
        eraserLayout.setOnClickListener(this);
        speedLayout.setOnClickListener(this);
        // The help button is looked up here but not kept in a field, since only its click matters.
        root.findViewById(R.id.iv_help).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ll_animation_path) {
            HashMap<String, String> map = new HashMap<>(2);
            map.put("分类", "动画路径");
            // Read before selectTab runs, so the event records the state before the tap: entering
            // if the tab was unselected, deselecting otherwise.
            map.put("类型", !animationPathLayout.isSelected() ? "进入" : "去选");
            EventReporter.onEvent("mh_paintmode_tab_click", map);
            // Toggle rule: an unselected tab becomes the only selected one, and tapping the
            // selected tab clears all tabs.
            selectTab(!animationPathLayout.isSelected() ? LEVEL_1_ANIMATION_PATH : LEVEL_1_INVALID);
        } else if (id == R.id.ll_protect_pen) {
            HashMap<String, String> map = new HashMap<>(2);
            map.put("分类", "保护笔");
            map.put("类型", !protectPenLayout.isSelected() ? "进入" : "去选");
            EventReporter.onEvent("mh_paintmode_tab_click", map);
            selectTab(!protectPenLayout.isSelected() ? LEVEL_1_PROTECT_PEN : LEVEL_1_INVALID);
        } else if (id == R.id.ll_speed) {
            HashMap<String, String> map = new HashMap<>(2);
            map.put("分类", "速度");
            map.put("类型", !speedLayout.isSelected() ? "进入" : "去选");
            EventReporter.onEvent("mh_paintmode_tab_click", map);
            selectTab(!speedLayout.isSelected() ? LEVEL_1_SPEED : LEVEL_1_INVALID);
        } else if (id == R.id.ll_eraser) {
            HashMap<String, String> map = new HashMap<>(2);
            map.put("分类", "擦除");
            map.put("类型", !eraserLayout.isSelected() ? "进入" : "去选");
            EventReporter.onEvent("mh_paintmode_tab_click", map);
            selectTab(!eraserLayout.isSelected() ? LEVEL_1_ERASER : LEVEL_1_INVALID);
        } else if (id == R.id.iv_help) {
            // Repeated fast taps on help are dropped so the listener is not called several times
            // in a row.
            if (RapidActionGuard.isRapidTap()) {
                return;
            }
            if (listener != null) {
                listener.onHelpClicked();
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.meitu_magic_photo__fragment_daub, container, false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        PugLog.recordLevel1("DaubFragment", "onFragmentHiddenChanged hidden=" + hidden);
    }

    @Override
    public void onViewCreated(@NonNull View root, @Nullable Bundle savedInstanceState) {
        animationPathLayout = root.findViewById(R.id.ll_animation_path);
        animationPathIcon = root.findViewById(R.id.iv_animation_path);
        protectPenLayout = root.findViewById(R.id.ll_protect_pen);
        protectPenIcon = root.findViewById(R.id.iv_protect_pen);
        speedLayout = root.findViewById(R.id.ll_speed);
        speedIcon = root.findViewById(R.id.iv_speed);
        eraserLayout = root.findViewById(R.id.ll_eraser);
        eraserIcon = root.findViewById(R.id.iv_eraser);
        // initIcons calls selectTab, so it must run after every layout field above has been
        // assigned.
        initIcons(root);
        bindClicks(root);
    }

    public void setListener(DaubFragmentListener listener) {
        this.listener = listener;
    }

    /**
     * Implemented by the host to react to tab changes and help taps.
     */
    public interface DaubFragmentListener {
        void onHelpClicked();

        /**
         * Receives one of the LEVEL_1_* indices, including -1 when no tab is selected.
         */
        void onTabSelected(int level);
    }
}
