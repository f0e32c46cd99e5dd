/*
 * Tests the text picture editor, which is started with the text "old" and must show that text in
 * its field. On OK it posts a MessageEvent with the field's current text on the default
 * EventCenter and finishes.
 */
package com.renvozo.app.text.pic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.renvozo.app.meitucamera.R;
import com.renvozo.event.MessageEvent;

import events.EventCenter;

import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The text picture's editor opens with the text it is given and posts the typed text on OK. */
@RunWith(RobolectricTestRunner.class)
public class TextPicEditTextActivityTest {

    /**
     * Keeps the message of the last MessageEvent delivered to it. The class is public and static
     * so the event bus can reach its subscriber method.
     */
    public static class Receiver {
        String message;

        @Subscribe
        public void onMessage(MessageEvent event) {
            message = event.message;
        }
    }

    @Test
    public void okPostsTheTypedText() {
        Activity design = Robolectric.buildActivity(Activity.class).setup().get();
        TextPicEditTextActivity.start(design, "old", 3, true);
        Intent intent = shadowOf(design).getNextStartedActivity();
        TextPicEditTextActivity editor = Robolectric.buildActivity(TextPicEditTextActivity.class, intent).setup().get();
        EditText text = editor.findViewById(R.id.community_text_pic_edit_et);
        assertEquals("old", text.getText().toString());

        Receiver receiver = new Receiver();
        // The receiver is registered only around the edit and the click, and unregistered in
        // finally so it does not stay on the shared default bus if the click throws. The assert
        // after unregistering relies on the event reaching the receiver during the click.
        EventCenter.getDefault().register(receiver);
        try {
            text.setText("new words");
            editor.findViewById(R.id.community_text_pic_edit_ok_iv).performClick();
        } finally {
            EventCenter.getDefault().unregister(receiver);
        }
        assertEquals("new words", receiver.message);
        assertTrue(editor.isFinishing());
    }
}
