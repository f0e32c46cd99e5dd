package com.dovar.dtoast.inner;

/**
 * Stand-in for the DToast library's toast interface (not served by a registry): the toasts
 * RomUtils.createToast hands out. Text, gravity and show, over the platform Toast.
 */
public interface e_2 {

    /** Sets the text of the toast's text view (the id names the view in the library's layout). */
    e_2 setText(int viewId, String text);

    e_2 setGravity(int gravity);

    void show();
}
