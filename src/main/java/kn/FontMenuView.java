package kn;

import com.renvozo.meitupic.meltenor.core.fonts.entity.FontEntity;

/**
 * The font menu as its presenter (FontPresenter) drives it: one item changed, the loading state,
 * a message for the user (a string resource), the list reloaded, and the confirmation before a
 * download off Wi-Fi.
 */
public interface FontMenuView {

    void onItemChanged(int position);

    void setLoading(boolean loading);

    void onFontClicked(int messageRes);

    void onFontListRefreshed(boolean resetScrollToStart);

    void showNetworkAlert(FontEntity font);
}
