/*
 * Adds nothing to AppCompatEditText: each of its three constructors passes straight to the
 * matching super constructor, so it inflates from XML and behaves like the library field.
 */
package com.renvozo.library.uxkit.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/** The kit's text input field. */
public class EditTextView extends AppCompatEditText {

    public EditTextView(Context context) {
        super(context);
    }

    public EditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
