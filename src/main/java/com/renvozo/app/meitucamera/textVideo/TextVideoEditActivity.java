/*
 * Lets the user edit the text of a list of AudioSentenceBean sentences received through the
 * intent, along with an optional sound file path. It copies each incoming sentence, then hands the
 * live list, a media player and an input filter to LyricsView. On confirm, the edited list is
 * returned with RESULT_OK only when at least one sentence has text and the texts differ from the
 * copies. Cancel simply goes back. The player is paused in onPause and paused and released in
 * onDestroy.
 */
package com.renvozo.app.meitucamera.textVideo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.renvozo.app.meitucamera.R;
import com.renvozo.app.meitucamera.widget.LyricsView;
import com.renvozo.app.text.video.bean.AudioSentenceBean;
import com.renvozo.library.uxkit.util.divideUX.CentralController;
import com.renvozo.mtplayer.MTMediaPlayer;
import com.renvozo.util.ChineseCharUtils;

import java.util.ArrayList;
import java.util.List;

import app.window.WindowInsetsUtils;
import notch.NotchUtil;
import app.material.feedback.TipBar;

public class TextVideoEditActivity extends AppCompatActivity implements CentralController {


    /**
     * A single filter instance, passed to LyricsView. As an inner class it uses the activity's
     * showTip and maxLength.
     */
    private InputFilter[] inputFilters = new InputFilter[]{new EmojiLengthFilter()};

    private LyricsView lyricsView;

    private MTMediaPlayer mediaPlayer;
    private String soundFilePath;

    private List<AudioSentenceBean> sentences;
    /**
     * 进行修改前的数据。 用于判断用户是否作出了修改
     */
    private List<AudioSentenceBean> originalSentences = new ArrayList<>();


    private Handler uiHandler;

    private TipBar statePrompt;
    /**
     * Weighted length budget for EmojiLengthFilter, which adds ChineseCharUtils.countChineseChars
     * to the plain character count.
     */
    private int maxLength = 16;

    /**
     * Both starters put the same extras and use request code 88. The list must be an ArrayList, or
     * the cast throws ClassCastException.
     */
    public static void startFromActivity(Activity activity, String soundFilePath, List<AudioSentenceBean> data) {
        Intent intent = new Intent(activity, TextVideoEditActivity.class);
        intent.putParcelableArrayListExtra("KEY_AUDIO_BEAN", (ArrayList<AudioSentenceBean>) data);
        intent.putExtra("KEY_SOUND_FILE_PATH", soundFilePath);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivityForResult(intent, 88);
    }

    public static void startFromFragment(Fragment fragment, String soundFilePath, List<AudioSentenceBean> data) {
        Intent intent = new Intent(fragment.getActivity(), TextVideoEditActivity.class);
        intent.putParcelableArrayListExtra("KEY_AUDIO_BEAN", (ArrayList<AudioSentenceBean>) data);
        intent.putExtra("KEY_SOUND_FILE_PATH", soundFilePath);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        fragment.startActivityForResult(intent, 88);
    }

    @Override
    public void finish() {
        super.finish();
        // Called after finish to drop the exit animation, matching the FLAG_ACTIVITY_NO_ANIMATION
        // used when starting.
        overridePendingTransition(0, 0);
    }

    @Override
    public Handler getUiHandler() {
        // Created lazily on the main looper and reused after that.
        if (uiHandler == null) {
            uiHandler = new Handler(Looper.getMainLooper());
        }
        return uiHandler;
    }

    @Override
    public void setUiDelay(long millis) {

    }

    @Override
    public void setUiEnabled(boolean enabled) {

    }

    @Override
    public void runOnUi(Runnable runnable) {

    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_video_edit);
        // Finishes and returns before reading extras when the sentence list is missing, so the
        // player is never created in that case.
        if (getIntent() == null || !getIntent().hasExtra("KEY_AUDIO_BEAN")) {
            finish();
            return;
        }
        sentences = getIntent().getParcelableArrayListExtra("KEY_AUDIO_BEAN");
        // Each original is a new AudioSentenceBean built from the incoming one. Only these
        // originals are compared by text on confirm.
        for (AudioSentenceBean audioSentenceBean : sentences) {
            AudioSentenceBean original = new AudioSentenceBean(audioSentenceBean);
            originalSentences.add(original);
        }
        soundFilePath = getIntent().getStringExtra("KEY_SOUND_FILE_PATH");
        mediaPlayer = new MTMediaPlayer();

        // The player is always created and passed to LyricsView, but it gets a data source only
        // when the path is non-empty.
        if (!TextUtils.isEmpty(soundFilePath)) {
            mediaPlayer.setDataSource(soundFilePath);
            mediaPlayer.setAutoPlay(false);
            mediaPlayer.prepareAsync();
        }

        if (NotchUtil.hasNotch()) {
            WindowInsetsUtils.setTopMarginToStatusBar(findViewById(R.id.state_prompt));
        }
        findViewById(R.id.community_text_pic_edit_ok_iv).setOnClickListener(clickListener);
        findViewById(R.id.community_text_pic_edit_cancel_iv).setOnClickListener(clickListener);

        lyricsView = findViewById(R.id.lyric_view);
        // The same sentences list passed here is the one compared and returned on confirm.
        lyricsView.setData(mediaPlayer, sentences, inputFilters);

    }

    private View.OnClickListener clickListener = v -> {
        if (v.getId() == R.id.community_text_pic_edit_ok_iv) {
            // When every text is empty, hasAnyText shows a tip and the screen stays open.
            if (hasAnyText()) {
                boolean hasChanged = true;
                // A size difference counts as a change. With equal sizes, texts are compared by
                // index; for example, originals "a","b" and edited "a","c" differ at index 1.
                if (sentences.size() == originalSentences.size()) {
                    hasChanged = false;
                    for (int i = 0; i < sentences.size(); i++) {
                        if (!originalSentences.get(i).getText().equals(sentences.get(i).getText())) {
                            hasChanged = true;
                            break;
                        }
                    }
                }
                if (hasChanged) {
                    Intent intent = new Intent();
                    intent.putParcelableArrayListExtra("KEY_INPUT_TEXT", (ArrayList<AudioSentenceBean>) sentences);
                    setResult(RESULT_OK, intent);
                }
                // Without setResult, the caller gets RESULT_CANCELED, so an unchanged confirm
                // looks the same as cancel.
                onBackPressed();
            }
        } else if (v.getId() == R.id.community_text_pic_edit_cancel_iv) {
            onBackPressed();
        }
    };

    /**
     * Besides answering, this shows the delete tip when no sentence has text.
     */
    private boolean hasAnyText() {
        for (AudioSentenceBean bean : sentences) {
            if (!TextUtils.isEmpty(bean.getText())) {
                return true;
            }
        }
        showTip(R.string.meitu_app_camera_text_video_edit_delete_tip);
        return false;
    }


    /**
     * 展示提示条
     *
     * @param msgId 提示条的文案id
     */
    private void showTip(@StringRes int msgId) {
        // Created on first use, bound to the state_prompt view.
        if (statePrompt == null) {
            statePrompt = new TipBar<>(this, R.id.state_prompt, false);
        }
        statePrompt.show(msgId);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null-checked because onCreate may finish before the player is created.
        if (mediaPlayer != null) {
            mediaPlayer.pause();
            mediaPlayer.release();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    /**
     * 禁止输入表情并限制文本长度的过滤器
     */
    public class EmojiLengthFilter implements InputFilter {

        /**
         * Returning "" rejects the insertion, and returning source keeps it; any other return
         * replaces it with a trimmed prefix.
         */
        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            // A single punctuation character rejects the whole insertion and shows the tip.
            for (int i = start; i < end; i++) {
                if (ChineseCharUtils.isPunctuation(source.charAt(i))) {
                    showTip(R.string.meitu_text_video_edit_not_allow_emoji_tips);
                    return "";
                }
            }
            // The text that remains once the range being replaced is removed.
            String kept = dest.subSequence(0, dstart).toString()
                    + dest.subSequence(dend, dest.length()).toString();
            int oldLength = kept.length()
                    + ChineseCharUtils.countChineseChars(kept);
            int newLength = source.toString().length()
                    + ChineseCharUtils.countChineseChars(source.toString());
            if (oldLength + newLength > maxLength) {
                // diff is the budget left. It is 0 when oldLength already reaches maxLength, so
                // nothing is inserted.
                int diff = Math.max(maxLength, oldLength) - oldLength;
                if (diff > 0) {
                    int offset = 0;
                    int count = 0;
                    for (int i = start; i < source.length(); i++) {
                        // Example with maxLength 16: kept is 14 ASCII characters and the source is
                        // two characters that isChineseChar accepts. Then diff is 2, offset
                        // reaches 2 at i 0, and one character is kept. With diff 1, offset jumps
                        // to 2, count becomes -1, and nothing is kept.
                        offset += ChineseCharUtils.isChineseChar(source.charAt(i)) ? 2 : 1;
                        if (offset == diff || offset == diff + 1) {
                            if (offset == diff + 1) {
                                count = i - 1;
                            } else {
                                count = i;
                            }
                            break;
                        }
                    }
                    return source.subSequence(0, count + 1);
                } else {
                    return "";
                }
            } else {
                // The insertion fits within maxLength, so it is accepted unchanged.
                return source;
            }
        }
    }


}
