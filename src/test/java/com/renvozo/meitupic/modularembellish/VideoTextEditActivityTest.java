/*
 * Launches VideoTextEditActivity from a fragment with a two-piece bean, recolours it through the
 * activity, and checks that it finishes with RESULT_OK and both pieces in the new colour.
 */
package com.renvozo.meitupic.modularembellish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.renvozo.meitupic.meltenor.core.entities.JalroTroTextEditBean;
import com.renvozo.meitupic.meltenor.core.entities.JalroTroTextEditPiece;
import com.renvozo.meitupic.meltenor.core.entities.TextEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class VideoTextEditActivityTest {
    @Test
    public void videoTextPieceIsRecolouredAndHandedBack() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment caller = new Fragment();
        // commitNow attaches the fragment at once, so it has a host when launch runs, and the
        // started intent is queued on the host activity's shadow.
        host.getSupportFragmentManager().beginTransaction().add(caller, "caller").commitNow();
        JalroTroTextEditBean bean = new JalroTroTextEditBean();
        ArrayList<JalroTroTextEditPiece> pieces = new ArrayList<>();
        pieces.add(new JalroTroTextEditPiece());
        pieces.add(new JalroTroTextEditPiece());
        bean.setText_pieces(pieces);

        VideoTextEditActivity.launch(caller, 1, bean, new TextEntity(), 7);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(VideoTextEditActivity.class.getName(), intent.getComponent().getClassName());
        VideoTextEditActivity activity = Robolectric.buildActivity(VideoTextEditActivity.class, intent).setup().get();

        // Only index 0 is recoloured, yet both pieces are expected in the new colour below; the
        // 0x80 alpha byte does not reach the "#336699" string.
        activity.setPieceColor(0, 0x80336699);
        // With false, this call is what finishes the activity and sets its result here.
        activity.notifyTextChanged(false);

        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        JalroTroTextEditBean result = (JalroTroTextEditBean) shadow.getResultIntent().getSerializableExtra("result_face_q_text");
        assertEquals("#336699", result.getText_pieces().get(0).getText_color());
        assertEquals("#336699", result.getText_pieces().get(1).getText_color());
    }
}
