/*
 * Shows up to six of the most recently used text stickers as previews, newest first, and lets the
 * user reuse one with a tap. The hosting activity supplies the list through setTextEntities and is
 * expected to implement StickerFactoryUser, which receives the chosen entity, and MenuHost, which
 * is switched back to tab 0. refreshPreviews runs when the view is built and each time the
 * fragment is shown again. A tap or the close button hides the fragment with a fade and selects
 * tab 0; a tap also hands the chosen entity to the host.
 */
package com.renvozo.meitupic.modularembellish.text;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.renvozo.meitupic.meltenor.core.entities.StickerEntity;
import com.renvozo.meitupic.meltenor.core.entities.TextEntity;
import com.renvozo.meitupic.modularembellish.R;
import com.renvozo.meitupic.modularembellish.widget.WatermarkPreview;

import java.util.ArrayList;

public class RecentStickerFragment extends Fragment {
    WatermarkPreview[] previews;
    TextBubbleMenuFragment.MenuHost listener;
    ImageButton closeButton;

    /**
     * Both host roles are optional. onAttach sets each one only if the activity implements it, and
     * each use checks for null.
     */
    StickerEntity.StickerFactoryUser factoryUser = null;
    ArrayList<TextEntity> textEntities;

    /**
     * Stores the reference itself, so later changes to the list show up on the next
     * refreshPreviews.
     */
    public void setTextEntities(ArrayList<TextEntity> textEntities) {
        this.textEntities = textEntities;
    }

    /**
     * Hides this fragment with a short fade. commitAllowingStateLoss lets the hide go through even
     * after the activity state has been saved.
     */
    private void hideAndNotify(View clickedButton) {
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(
                R.anim.meitu_text__anim_alpha_show_short_time,
                R.anim.meitu_text__anim_alpha_disappear_short_time,
                R.anim.meitu_text__anim_alpha_show_short_time,
                R.anim.meitu_text__anim_alpha_disappear_short_time
        ).hide(this).commitAllowingStateLoss();

        if (listener != null) {
            listener.selectTab(0);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof StickerEntity.StickerFactoryUser) {
            factoryUser = (StickerEntity.StickerFactoryUser) activity;
        }
        if (activity instanceof TextBubbleMenuFragment.MenuHost) {
            listener = (TextBubbleMenuFragment.MenuHost) activity;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater
                .inflate(R.layout.meitu_text__fragment_recent_watermark, container, false);
        closeButton = root.findViewById(R.id.btn_close_recent);
        closeButton.setOnClickListener(this::hideAndNotify);
        // There are exactly six preview slots, which matches the upper bound checked in
        // refreshPreviews.
        previews = new WatermarkPreview[6];
        previews[0] = root.findViewById(R.id.recent_watermark_1);
        previews[1] = root.findViewById(R.id.recent_watermark_2);
        previews[2] = root.findViewById(R.id.recent_watermark_3);
        previews[3] = root.findViewById(R.id.recent_watermark_4);
        previews[4] = root.findViewById(R.id.recent_watermark_5);
        previews[5] = root.findViewById(R.id.recent_watermark_6);
        for (int index = 0; index < previews.length; index++) {
            previews[index].setOnClickListener(previewClickListener);
        }

        refreshPreviews();
        return root;
    }

    @Override
    public void onHiddenChanged(boolean isHiddenChange) {
        super.onHiddenChanged(isHiddenChange);
        if (!isHiddenChange) {
            refreshPreviews();
        }
    }

    /**
     * Fills the slots only when the list holds one to six entries. An empty, missing or larger
     * list clears and hides all six slots.
     */
    public void refreshPreviews() {
        int count = textEntities == null ? 0 : textEntities.size();
        if (0 < count && count < 7) {
            for (int index = 0; index < 6; index++) {
                if (index < textEntities.size()) {
                    // Slot i shows the entry at count - 1 - i, so the last and newest entry comes
                    // first. For example, with count 3, slots 0, 1 and 2 show entries 2, 1 and 0,
                    // and slots 3 to 5 are hidden.
                    TextEntity entity = textEntities.get(count - index - 1);
                    entity.initExtraParamsIfNeed();
                    int flippedIndex = count - index - 1;

                    previews[index].applyTextEntity(textEntities.get(flippedIndex));
                    // Each slot keeps its list position, so a tap looks up the same entity that
                    // the slot displays.
                    previews[index].setRecentStickerIndex(flippedIndex);
                    previews[index].setVisibility(View.VISIBLE);
                } else {
                    previews[index].setVisibility(View.GONE);
                }
            }
        } else {
            for (int index = 0; index < previews.length; index++) {
                previews[index].applyTextEntity(null);
                previews[index].setVisibility(View.GONE);
            }
        }
    }

    private View.OnClickListener previewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 使用最近使用的水印
            if (factoryUser != null && v instanceof WatermarkPreview) {
                int index = ((WatermarkPreview) v).getRecentStickerIndex();
                // Skips taps whose stored index is outside the current list or points to a null
                // entry, for example after the list shrinks.
                if (textEntities != null && index <= textEntities.size() - 1 && index >= 0) {
                    TextEntity se = textEntities.get(index);
                    if (se == null) {
                        return;
                    }

                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.setCustomAnimations(
                            R.anim.meitu_text__anim_alpha_show_short_time,
                            R.anim.meitu_text__anim_alpha_disappear_short_time,
                            R.anim.meitu_text__anim_alpha_show_short_time,
                            R.anim.meitu_text__anim_alpha_disappear_short_time
                    )
                            .hide(RecentStickerFragment.this)
                            .commitAllowingStateLoss();
                    if (listener != null) {
                        listener.selectTab(0);
                    }
                    // Clears the entity's temporary user settings before it is handed to the host
                    // for reuse.
                    se.resetUserOptTempParams();
                    factoryUser.useStickerFactory(RecentStickerFragment.this, se);
                }
            }
        }
    };
}
