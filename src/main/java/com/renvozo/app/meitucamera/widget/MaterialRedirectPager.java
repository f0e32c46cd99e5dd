package com.renvozo.app.meitucamera.widget;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * Switches the camera screen's material panels (effect, sticker and filter selectors), which
 * stand in one place: the panel named by its tag shows and the others hide.
 */
public class MaterialRedirectPager {

    private final FragmentManager fragmentManager;
    private final String cameraEffectTag;

    public MaterialRedirectPager(FragmentManager fragmentManager, String cameraEffectTag) {
        this.fragmentManager = fragmentManager;
        this.cameraEffectTag = cameraEffectTag;
    }

    public boolean isCameraEffectShowing() {
        Fragment effect = fragmentManager.findFragmentByTag(cameraEffectTag);
        return effect != null && effect.isAdded() && !effect.isHidden();
    }

    /** True while a panel other than the camera effect panel shows. */
    public boolean isAnyMaterialShowing() {
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment.getTag() != null && fragment.getTag().startsWith("Fragment") && !cameraEffectTag.equals(fragment.getTag())
                    && fragment.isAdded() && !fragment.isHidden() && fragment.getView() != null && fragment.getView().isShown()) {
                return true;
            }
        }
        return false;
    }

    /** Shows the panel with this tag and hides the other material panels. */
    public void switchMaterialsFragment(String tag) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        for (Fragment fragment : fragmentManager.getFragments()) {
            String fragmentTag = fragment.getTag();
            if (fragmentTag == null || !fragmentTag.startsWith("Fragment") || fragmentTag.equals("FragmentCamera") || fragmentTag.equals("FragmentTopMenu")) {
                continue;
            }
            if (fragmentTag.equals(tag)) {
                ft.show(fragment);
            } else {
                ft.hide(fragment);
            }
        }
        ft.commitAllowingStateLoss();
    }
}
