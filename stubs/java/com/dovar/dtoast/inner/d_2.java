package com.dovar.dtoast.inner;

import android.content.Context;
import android.widget.Toast;

/**
 * Stand-in for the DToast library's system toast (not served by a registry): a platform Toast
 * with the text and gravity set on it.
 */
public class d_2 implements e_2 {

    protected final Context context;
    private String text = "";
    private int gravity = -1;

    public d_2(Context context) {
        this.context = context;
    }

    /** Whether the activity-window toast may be used: this stand-in shows every toast the same way. */
    public static boolean p() {
        return false;
    }

    @Override
    public e_2 setText(int viewId, String text) {
        this.text = text;
        return this;
    }

    @Override
    public e_2 setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    @Override
    public void show() {
        Toast toast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT);
        if (gravity != -1) {
            toast.setGravity(gravity, 0, 0);
        }
        toast.show();
    }
}
