package app.player.util;

import androidx.fragment.app.Fragment;

/**
 * Whether a fragment is really on screen: added, shown, meant to be seen, and every parent too.
 */
public class FragmentVisibility {

    public static boolean isFragmentVisible(Fragment fragment) {
        for (Fragment f = fragment; f != null; f = f.getParentFragment()) {
            if (!f.isVisible() || !f.getUserVisibleHint()) {
                return false;
            }
        }
        return true;
    }
}
