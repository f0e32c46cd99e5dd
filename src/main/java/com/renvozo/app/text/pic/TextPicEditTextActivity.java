/*
 * Full-screen text input that gets its starting text, a line limit and a default-block flag
 * through the intent extras set in start. The user can type or swap in a random default text, and
 * a toast warns when the line limit is crossed. Confirming posts the typed text as a MessageEvent
 * on EventCenter, while cancelling or pressing back posts nothing. onCreate must build the views
 * before reading the data, because loading the text writes into the EditText.
 */
package com.renvozo.app.text.pic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.renvozo.app.meitucamera.R;
import com.renvozo.app.text.TextDesignActivity;
import com.renvozo.event.MessageEvent;

import app.window.WindowInsetsUtils;
import app.prefs.PreferenceUtils;
import toast.ToastUtil;
import events.EventCenter;
import watcher.SimpleTextWatcher;

/**
 * 文字图设计文字输入
 */
public class TextPicEditTextActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText editText;

    private int maxLines;

    private boolean hasDefaultBlock;

    /**
     * 加载数据
     */
    private void initData() {
        setEditorText(getIntent().getStringExtra("text"));
        // A missing extra gives -1, and the watcher checks lines only when maxLines is above zero,
        // so -1 turns the limit off. The text is set before this line, so the watcher callback
        // from that setText still sees maxLines as 0 and skips the initial text.
        maxLines = getIntent().getIntExtra("max_lines", -1);
        hasDefaultBlock = getIntent().getBooleanExtra("has_default_block", false);
    }

    /**
     * 发送结果
     */
    private void sendResultAndFinish(boolean isCancel) {
        // The caller is started with startActivity, not for a result, so the text reaches it only
        // through this event.
        if (!isCancel) {
            EventCenter.getDefault().post(new MessageEvent(editText.getEditableText().toString()));
        }
        this.finish();
    }

    private void setEditorText(String text) {
        editText.setText(text);
        // Puts the cursor at the end of the new text; null or empty text skips setSelection.
        if (!TextUtils.isEmpty(text)) {
            editText.setSelection(text.length());
        }
    }

    /**
     * 初始化界面
     */
    private void initViews() {
        this.findViewById(R.id.community_text_pic_edit_ok_iv).setOnClickListener(this);
        this.findViewById(R.id.community_text_pic_edit_cancel_iv).setOnClickListener(this);

        editText = this.findViewById(R.id.community_text_pic_edit_et);
        editText.addTextChangedListener(new SimpleTextWatcher() {

            // Holds the line-break count from the previous edit, so the toast fires once when the
            // limit is first crossed rather than on every edit above it.
            int lastLineCount = 0;

            @Override
            public void afterTextChanged(Editable s) {
                if (maxLines > 0) {
                    int lineCount = 0;
                    String content = editText.getText().toString();
                    int index = -1;
                    // Counts newline characters, not displayed lines: "a\nb\nc" gives 2, and
                    // wrapped lines are not counted.
                    while ((index = content.indexOf("\n", index + 1)) >= 0) {
                        lineCount++;
                    }
                    // With maxLines 2, going from 2 to 3 breaks shows the toast, but going on from
                    // 3 to 4 does not, since lastLineCount is already above the limit. The text is
                    // never trimmed; the user is only warned.
                    if (lastLineCount <= maxLines && lastLineCount < lineCount && lineCount > maxLines) {
                        if (hasDefaultBlock) {
                            ToastUtil.showShortToast(TextPicEditTextActivity.this.getString(R.string.meitu_text_pic_edit_tip_max_line, maxLines));
                        } else {
                            ToastUtil.showShortToast(TextPicEditTextActivity.this.getString(R.string.meitu_text_pic_edit_tip_max_line_no_default, maxLines));
                        }
                    }
                    lastLineCount = lineCount;
                }
            }
        });

        View changeTV = this.findViewById(R.id.community_text_pic_edit_change_tv);
        String[] textures = TextDesignActivity.loadDefaultTextures();
        // The change button is hidden when loadDefaultTextures returns null or an empty array.
        changeTV.setVisibility(textures != null && textures.length != 0 ? View.VISIBLE : View.GONE);
        changeTV.setOnClickListener(this::onChangeTextClick);
    }

    private void onChangeTextClick(View v) {
        String newText = TextDesignActivity.randomDefaultTexture();
        setEditorText(newText);
    }

    private static void showFirstTip() {
        ToastUtil.showResToast(R.string.meitu_text_pic_edit_first_tip);
    }

    /**
     * 启动一个Activity进入编辑文字状态
     *
     * @param activity     打开Activity
     * @param text         初始化的文本
     * @param maxLines     最大行数
     * @param hasDefault   是否有默认文本块
     */
    public static void start(Activity activity, String text, int maxLines, boolean hasDefault) {
        Intent intent = new Intent(activity, TextPicEditTextActivity.class);
        intent.putExtra("text", text);
        intent.putExtra("max_lines", maxLines);
        intent.putExtra("has_default_block", hasDefault);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.fade_in, 0);
    }

    /**
     * 展示第一次提示
     */
    private void showFirstTipOnce() {
        // The "show_toast" flag defaults to true and is set to false right after the tip is
        // queued, so the tip appears only on the first open.
        if (PreferenceUtils.getBoolean(this, "show_toast", true)) {
            editText.post(TextPicEditTextActivity::showFirstTip);
            PreferenceUtils.putBoolean(this, "show_toast", false);
        }
    }

    @Override
    public void finish() {
        // The confirm button, the cancel button and back all end here, so every exit closes the
        // soft keyboard before the activity finishes.
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(this.editText.getWindowToken(), 0);
        }
        super.finish();
        overridePendingTransition(0, R.anim.fade_out);
    }

    @Override
    public void onBackPressed() {
        sendResultAndFinish(true);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.community_text_pic_edit_ok_iv) {
            sendResultAndFinish(false);
        } else if (v.getId() == R.id.community_text_pic_edit_cancel_iv) {
            sendResultAndFinish(true);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meitu_text_pic_edit_text_activity);
        WindowInsetsUtils.setStatusBarColor(getWindow(), getResources().getColor(R.color.black70));
        initViews();
        initData();
        showFirstTipOnce();
    }
}
