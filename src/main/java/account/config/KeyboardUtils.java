/*
 * Hides or shows the soft keyboard through the InputMethodManager of a view's context. The many
 * named forms all reduce to hideKeyboard(View) or showKeyboard(View). A null activity, view or
 * manager makes each call a silent no-op.
 */
package account.config;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.Nullable;

/**
 * Shows and hides the soft keyboard for a view or for whatever view of an activity has focus.
 */
public class KeyboardUtils {

    @Nullable
    private static InputMethodManager manager(Context context) {
        // A null context gives null, so every caller checks the manager before use.
        return context == null ? null : (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public static void hideKeyboard(@Nullable Activity activity) {
        if (activity != null) {
            // With no focused view, the decor view still carries the window's token, which is all
            // that hiding needs.
            hideKeyboard(activity.getCurrentFocus() != null ? activity.getCurrentFocus() : activity.getWindow().getDecorView());
        }
    }

    public static void hideKeyboard(@Nullable View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = manager(view.getContext());
        if (imm != null) {
            // Hiding goes by window token, so any view attached to the same window will do. Flags
            // 0 hide the keyboard even if it was shown explicitly.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void hideKeyboard(@Nullable Activity activity, @Nullable View view) {
        // A given view takes priority; the activity is used only when view is null.
        if (view != null) {
            hideKeyboard(view);
        } else {
            hideKeyboard(activity);
        }
    }

    public static void hideSoftInput(@Nullable Activity activity) {
        hideKeyboard(activity);
    }

    public static void hideSoftInput(@Nullable Activity activity, @Nullable View view) {
        hideKeyboard(activity, view);
    }

    public static void hideSoftInputFromView(@Nullable Activity activity, @Nullable View view) {
        hideKeyboard(activity, view);
    }

    public static void closeSoftInput(@Nullable Activity activity) {
        hideKeyboard(activity);
    }

    public static void showKeyboard(@Nullable View view) {
        if (view == null) {
            return;
        }
        // Focus comes first because the input method serves the focused view. SHOW_IMPLICIT is
        // only a request, which the system may decline.
        view.requestFocus();
        InputMethodManager imm = manager(view.getContext());
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void showKeyboard(@Nullable Activity activity, @Nullable View view) {
        // The activity is not used; only the view decides.
        showKeyboard(view);
    }

    public static void showSoftInput(@Nullable View view) {
        showKeyboard(view);
    }
}
