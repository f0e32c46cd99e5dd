package com.renvozo.library.account.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.FrameLayout;

/**
 * The field for a six-digit verification code: tells its listener when the sixth digit is typed
 * and when a complete code loses a digit.
 */
public class AccountSdkVerifyCode extends FrameLayout {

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
    private boolean complete;

    public AccountSdkVerifyCode(Context context) {
        this(context, null);
    }

    public AccountSdkVerifyCode(Context context, AttributeSet attrs) {
        super(context, attrs);
        editText = new EditText(context);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(CODE_LENGTH)});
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
                boolean nowComplete = s.length() == CODE_LENGTH;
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

    public EditText getEditText() {
        return editText;
    }

    public String getInputCode() {
        return editText.getText().toString();
    }

    public void clearInput() {
        editText.setText("");
    }

    public void setInputCompleteListener(InputCompleteListener listener) {
        this.listener = listener;
    }
}
