/*
 * Lets an object store a non-null Dialog and hand it back.
 */
package app.webview2;

import android.app.Dialog;

import androidx.annotation.NonNull;

public interface DialogHolder {
    void setDialog(@NonNull Dialog dialog);
    Dialog getDialog();
}
