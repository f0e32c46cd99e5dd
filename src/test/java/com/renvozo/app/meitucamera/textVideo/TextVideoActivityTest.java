package com.renvozo.app.meitucamera.textVideo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.renvozo.app.meitucamera.R;
import com.renvozo.app.text.video.bean.AudioSentenceBean;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ry.VideoCoreRunner;

/**
 * The text video editor, opened with the recognised sentences, hands them to the sentence editor.
 * Its video fragment builds the video core on start (see VideoCoreRunner).
 */
@RunWith(VideoCoreRunner.class)
public class TextVideoActivityTest {

    @Test
    public void handsTheRecognisedSentencesToTheSentenceEditor() {
        ActivityController<FragmentActivity> hostController = Robolectric.buildActivity(FragmentActivity.class).setup();
        AudioSentenceBean sentence = new AudioSentenceBean();
        sentence.setText("hello text video");
        sentence.setsTime(0);
        sentence.seteTime(1500);
        List<AudioSentenceBean> sentences = new ArrayList<>();
        sentences.add(sentence);
        TextVideoActivity.start(hostController.get(), sentences);
        Intent intent = shadowOf(hostController.get()).getNextStartedActivity();

        ActivityController<TextVideoActivity> controller = Robolectric.buildActivity(TextVideoActivity.class, intent).setup();
        TextVideoActivity editor = controller.get();
        editor.findViewById(R.id.fl_text).performClick();
        Intent edit = shadowOf(editor).getNextStartedActivity();
        assertEquals(TextVideoEditActivity.class.getName(), edit.getComponent().getClassName());
        ArrayList<AudioSentenceBean> handed = edit.getParcelableArrayListExtra("KEY_AUDIO_BEAN");
        assertEquals("hello text video", handed.get(0).getText());

        controller.destroy();
        hostController.pause().stop().destroy();
    }
}
