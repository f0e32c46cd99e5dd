/*
 * Lets a fragment switch, go back, and ask about its stack position or back icon.
 */
package login;

import androidx.fragment.app.Fragment;

public interface FragmentNavigator {
    void switchFragment(Fragment to, Fragment from);

    boolean isTopFragment(Fragment fragment);

    void goBack();

    boolean shouldShowBackIcon(Fragment fragment);
}
