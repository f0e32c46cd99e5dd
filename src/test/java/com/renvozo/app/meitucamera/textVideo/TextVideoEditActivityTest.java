/*
 * Tests that the sentence editor for a text video, started from a fragment, lets a line be picked
 * and retyped and then returns every sentence with its text. Each test hosts a bare fragment in a
 * FragmentActivity and calls the editor's launcher with it. It then reads the started intent back
 * from the host's shadow and builds the editor from that intent. The second test edits through the
 * field's Editable instead of setText, replacing the whole line in one call.
 */
package com.renvozo.app.meitucamera.textVideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.renvozo.app.meitucamera.R;
import com.renvozo.app.text.video.bean.AudioSentenceBean;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The text video's sentence editor, opened from the design page, returns the sentences with the edited text. */
@RunWith(RobolectricTestRunner.class)
public class TextVideoEditActivityTest {

    /**
     * Builds a sentence with its text and its start and end times. The tests give consecutive
     * sentences a shared boundary, 0 to 1200 and then 1200 to 2500.
     */
    private static AudioSentenceBean sentence(String text, long start, long end) {
        AudioSentenceBean bean = new AudioSentenceBean();
        bean.setText(text);
        bean.setsTime(start);
        bean.seteTime(end);
        return bean;
    }

    @Test
    public void editedSentenceComesBackOnOk() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment design = new Fragment();
        // commitNow attaches the fragment synchronously, so it already has a host activity when
        // the launcher starts the editor from it.
        host.getSupportFragmentManager().beginTransaction().add(design, "design").commitNow();
        List<AudioSentenceBean> sentences = new ArrayList<>();
        sentences.add(sentence("first line", 0, 1200));
        sentences.add(sentence("second line", 1200, 2500));
        TextVideoEditActivity.startFromFragment(design, "", sentences);
        Intent intent = shadowOf(host).getNextStartedActivity();

        TextVideoEditActivity editor = Robolectric.buildActivity(TextVideoEditActivity.class, intent).setup().get();
        // Runs the editor's posted main-thread work, such as filling the list, before its rows are
        // read.
        ShadowLooper.idleMainLooper();
        RecyclerView lines = editor.findViewById(R.id.rv_lyric);
        // Clicking the first row picks that sentence for editing, so the text set next applies to
        // "first line".
        lines.getChildAt(0).performClick();
        ((EditText) editor.findViewById(R.id.et)).setText("edited line");
        editor.findViewById(R.id.community_text_pic_edit_ok_iv).performClick();

        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // The result carries the whole list under KEY_INPUT_TEXT in its order: the first sentence
        // is changed and the second is untouched.
        ArrayList<AudioSentenceBean> result = shadowOf(editor).getResultIntent().getParcelableArrayListExtra("KEY_INPUT_TEXT");
        assertEquals("edited line", result.get(0).getText());
        assertEquals("second line", result.get(1).getText());
    }

    @Test
    public void typingOverTheWholeLineKeepsTheNewText() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment design = new Fragment();
        host.getSupportFragmentManager().beginTransaction().add(design, "design").commitNow();
        List<AudioSentenceBean> sentences = new ArrayList<>();
        sentences.add(sentence("first line", 0, 1200));
        TextVideoEditActivity.startFromFragment(design, "", sentences);
        Intent intent = shadowOf(host).getNextStartedActivity();

        TextVideoEditActivity editor = Robolectric.buildActivity(TextVideoEditActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView lines = editor.findViewById(R.id.rv_lyric);
        lines.getChildAt(0).performClick();
        EditText text = editor.findViewById(R.id.et);
        // the whole line is selected and replaced, as a paste over a selection does
        text.getText().replace(0, text.length(), "edited line");

        assertEquals("edited line", text.getText().toString());
    }
}
