/*
 * Collects a verification code through a number field whose own text is invisible and paints the
 * digits itself in a row of boxes. Each text change redraws the boxes and compares the new length
 * with the last completeness state, so the listener hears only the change between complete and
 * incomplete, never each digit.
 */
package com.renvozo.library.account.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.FrameLayout;

/**
 * The field for a six-digit verification code: tells its listener when the sixth digit is typed
 * and when a complete code loses a digit. It draws six boxes, each typed digit in its own; the field under them
 * takes the keys and draws no text of its own.
 */
public class AccountSdkVerifyCode extends FrameLayout {

    /**
     * Both the input filter and the box count use this value, so the field can never hold more
     * digits than there are boxes.
     */
    public static final int CODE_LENGTH = 6;

    /** Hears the code become complete and stop being complete; each event does nothing unless overridden. */
    public interface InputCompleteListener {
        default void onInputComplete() {
        }

        default void onInputIncomplete() {
        }

        default void onComplete() {
        }

        default void onIncomplete() {
        }
    }

    private final EditText editText;
    private InputCompleteListener listener;
    /**
     * Last reported state; it starts false, so the first event can only be completion.
     */
    private boolean complete;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AccountSdkVerifyCode(Context context) {
        this(context, null);
    }

    public AccountSdkVerifyCode(Context context, AttributeSet attrs) {
        super(context, attrs);
        editText = new EditText(context);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(CODE_LENGTH)});
        // The field's own digits are invisible; dispatchDraw paints them into the boxes instead.
        editText.setTextColor(Color.TRANSPARENT);
        editText.setCursorVisible(false);
        editText.setBackground(null);
        setWillNotDraw(false);
        addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                invalidate();
                boolean nowComplete = s.length() == CODE_LENGTH;
                // Going from five digits to six fires onInputComplete then onComplete; deleting
                // one fires the two incomplete events; replacing a full code with another full
                // code fires nothing. The flag is updated even without a listener, so a listener
                // set later hears only later changes.
                if (nowComplete != complete) {
                    complete = nowComplete;
                    if (listener != null) {
                        if (nowComplete) {
                            listener.onInputComplete();
                            listener.onComplete();
                        } else {
                            listener.onInputIncomplete();
                            listener.onIncomplete();
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // For example, a width of 600 px and density 2 give 100 px boxes; box 0 runs from 8 to 92
        // px, inset 4 dp on each side, and its digit is centred at 50 px.
        float box = getWidth() / (float) CODE_LENGTH;
        float density = getResources().getDisplayMetrics().density;
        String code = getInputCode();
        paint.setTextSize(editText.getTextSize());
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.DKGRAY);
        paint.setStrokeWidth(density);
        for (int i = 0; i < CODE_LENGTH; i++) {
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(i * box + 4 * density, density, (i + 1) * box - 4 * density, getHeight() - density, paint);
            if (i < code.length()) {
                paint.setStyle(Paint.Style.FILL);
                // The baseline sits at (height + 0.7 × text size) / 2, which roughly centres a
                // digit vertically: height 100 and text size 40 give 64.
                canvas.drawText(code.substring(i, i + 1), (i + 0.5f) * box, (getHeight() + paint.getTextSize() * 0.7f) / 2, paint);
            }
        }
    }

    public EditText getEditText() {
        return editText;
    }

    public String getInputCode() {
        return editText.getText().toString();
    }

    /**
     * Clearing a complete code fires the incomplete events; clearing a partial one fires nothing.
     */
    public void clearInput() {
        editText.setText("");
    }

    public void setInputCompleteListener(InputCompleteListener listener) {
        this.listener = listener;
    }
}
