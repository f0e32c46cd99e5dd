package com.renvozo.library.uxkit.dialog;

import logging.Logger2;

/**
 * A SecureDialog created with a null context and theme 0. Its show and dismiss log and print any
 * exception they throw instead of passing it on.
 */
public class CommonItemsDialog extends SecureDialog {

    protected CommonItemsDialog() {
        super(null, 0);
    }

    @Override
    public void dismiss() {
        try {
            super.dismiss();
        } catch (Exception e) {
            Logger2.logThrowable(e);
            e.printStackTrace();
        }
    }

    @Override
    public void show() {
        try {
            super.show();
        } catch (Exception e) {
            Logger2.logThrowable(e);
            e.printStackTrace();
        }
    }
}
