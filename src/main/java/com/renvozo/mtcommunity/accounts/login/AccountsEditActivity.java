/*
 * A single-field text editor screen that hands the edited text back to its caller as a result
 * extra under "key_content". onCreate reads the title, request type, original text and limit from
 * the launching intent. It then sets up the CharEditText either as a one-line field with no
 * counter (type 20005) or as a tall multi-line field with a visible counter (type 20003), and
 * fills it with the original text. Count callbacks from the field go to updateCount, which keeps
 * overLimit current. The save button picks validateAndSaveName or saveDescription by requestType,
 * and each runs its checks before setResult and finish.
 */
package com.renvozo.mtcommunity.accounts.login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvozo.framework.R;
import com.renvozo.library.uxkit.util.codingUtil.StringCheckUtil;
import com.renvozo.mtcommunity.common.base.CommonCommunityBaseActivity;
import com.renvozo.mtcommunity.widget.CharEditText;

import display.DensityUtils;
import toast.ToastUtil;

public class AccountsEditActivity extends CommonCommunityBaseActivity implements View.OnClickListener {
    private CharEditText editText;
    private TextView countView;

    /**
     * Set from the "request_type" extra. It chooses both the field layout in onCreate and the save
     * handler in onClick; for any value other than 20005 or 20003, save does nothing.
     */
    private int requestType = 0;
    /**
     * Read from "max_count" with a default of 200. In this class it only sets where the counter
     * appears and turns red; it does not stop typing.
     */
    private int maxCount;
    /**
     * Written only by updateCount and read only by saveDescription, so the name path ignores it.
     */
    private boolean overLimit = false;
    /**
     * Filled from the "key_content" extra. validateAndSaveName compares against it to tell an
     * unchanged name from a new one.
     */
    private String originalContent = "";
    /**
     * Called from the field's onCountChanged with the inputChar count, so the counter and
     * overLimit follow each edit.
     */
    private void updateCount(int inputNum) {
        if (countView != null) {
            // The counter appears only within 10 chars of the limit. With maxCount 200, input 190
            // shows "10" and 205 shows "-5" in red. Below 190 the counter is blank and overLimit
            // is cleared.
            if (inputNum >= maxCount - 10) {
                String beforValue = "" + (maxCount - inputNum);
                countView.setText(beforValue);
                if (inputNum > maxCount) {
                    overLimit = true;
                    countView.setTextColor(Color.RED);
                } else {
                    overLimit = false;
                    // Within the limit (for example 195 of 200, showing "5") the counter goes back
                    // to the neutral grey.
                    countView.setTextColor(getResources().getColor(R.color.color_b4b5b6));
                }
            } else {
                overLimit = false;
                countView.setText("");
            }
        }
    }

    /**
     * Blocks only when the count is past maxCount; it does not compare with originalContent, so an
     * unchanged text still returns RESULT_OK with the text.
     */
    private void saveDescription() {
        if (overLimit) {
            ToastUtil.showShortToast(getString(R.string.content_too_long));
        } else {
            Intent intent = new Intent();
            intent.putExtra("key_content", editText.getText().toString());
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Runs the checks in order, and the first failure shows the same toast and leaves the screen
     * open. For example "   " fails the trim test, and a name whose count with flag false is 1
     * fails the minimum of 2.
     */
    private void validateAndSaveName() {
        String name = editText.getText().toString();
        if (TextUtils.isEmpty(name.trim())
                || StringCheckUtil.containsIllegalChar(name)
                || StringCheckUtil.getCharCount(name, false) < 2
                || StringCheckUtil.getCharCount(name, true) > 10
                || !StringCheckUtil.isLegalName(name)) {
            ToastUtil.showResToast(R.string.name_wrong);
            return;
        }
        // An unchanged name returns RESULT_CANCELED with no extras, so the caller gets no
        // "key_content" to apply.
        if (name.equals(originalContent)) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else {
            Intent intent = new Intent();
            intent.putExtra("key_content", name);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Back closes with no result set; save is routed by requestType.
     */
    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.btn_back) {
            finish();
        } else if (id == R.id.tv_save) {
            if (requestType == 20005) {
                validateAndSaveName();
            } else if (requestType == 20003) {
                saveDescription();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_desc);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.tv_save).setOnClickListener(this);

        Intent intent = getIntent();
        String title = intent.getStringExtra("title_name");
        if (!TextUtils.isEmpty(title)) {
            ((TextView) findViewById(R.id.tv_toolbar_title)).setText(title);
        }
        // Extras are read before the field is set up, because the branches below and the later
        // save handlers depend on them.
        requestType = intent.getIntExtra("request_type", 0);
        originalContent = intent.getStringExtra("key_content");
        maxCount = intent.getIntExtra("max_count", 200);

        editText = findViewById(R.id.edt_desc);
        countView = findViewById(R.id.tv_num_count);
        // Only inputChar reaches updateCount; numberChar is not used and overflow needs no action
        // here.
        editText.setCharEditListener(new CharEditText.CharEditListener() {
            @Override
            public void onCountChanged(int inputChar, int numberChar) {
                updateCount(inputChar);
            }

            @Override
            public void onOverflow() {

            }
        });
        // 根据跳转类型设置输入框的显示
        if (requestType == 20005) {
            editText.setNeedCut(false);

            // Reuses the existing params and changes only their height, or creates full-width
            // params when the view has none, so the 45dp height holds either way.
            ViewGroup.LayoutParams layoutParams = editText.getLayoutParams();
            if (layoutParams == null) {
                layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dip2px(45.0F));
                editText.setLayoutParams(layoutParams);
            } else {
                layoutParams.height = DensityUtils.dip2px(45.0F);
            }
            editText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            editText.setPadding(DensityUtils.dip2px(15.0F), 0, DensityUtils.dip2px(15.0F), 0);
            editText.setHeight(DensityUtils.dip2px(45.0F));
            editText.setMaxLines(1);
            editText.setLines(1);
            editText.setSingleLine(true);

            // The counter is hidden for this type, so the text updateCount writes is not seen.
            countView.setVisibility(View.GONE);

            // Input length is left open here; the cap of 10 counted characters is applied only at
            // save time.
            editText.setMaxLength(Integer.MAX_VALUE);

            editText.setHint(R.string.nick_name);
        } else if (requestType == 20003) {
            // Description mode: at least 190dp tall, unlimited lines, with the counter shown.
            editText.setNeedCut(false);
            editText.setMinHeight(DensityUtils.dip2px(190.0F));
            editText.setMaxLines(Integer.MAX_VALUE);
            editText.setLines(Integer.MAX_VALUE);
            editText.setSingleLine(false);
            editText.setHint(R.string.hint_of_sign);
            countView.setVisibility(View.VISIBLE);
        }
        // Seeding comes after type setup and listener registration; moving the cursor to the end
        // lets typing continue after the existing text.
        editText.setText(originalContent);
        editText.setSelection(editText.length());
    }
}
