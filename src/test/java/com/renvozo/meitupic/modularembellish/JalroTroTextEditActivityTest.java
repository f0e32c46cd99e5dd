/*
 * Opens the text-edit screen by its intent action with a one-piece bean, recolours piece 0 through
 * the activity and checks that it finishes with the recoloured bean. The static
 * JalroTroTextHelper.currentEntity is filled before the activity is built and cleared after each
 * test, so no test inherits another's entity.
 */
package com.renvozo.meitupic.modularembellish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.renvozo.meitupic.meltenor.core.entities.JalroTroTextEditBean;
import com.renvozo.meitupic.meltenor.core.entities.JalroTroTextEditPiece;
import com.renvozo.meitupic.meltenor.core.entities.TextEntity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

import app.xml.JalroTroTextHelper;
import app.utils.IntentResolver;

@RunWith(RobolectricTestRunner.class)
public class JalroTroTextEditActivityTest {
    @After
    public void forgetEntity() {
        // Without this reset, the static entity set below would stay in place for every later test
        // in the same process.
        JalroTroTextHelper.currentEntity = null;
    }

    @Test
    public void cutePhotoTextOpensByItsActionAndReturnsTheRecolouredBean() {
        String action = "com.renvozo.intent.action.JalroTroTextEditActivity";
        // The action must resolve before the explicit class name is set below, so this checks the
        // declared action and not just the component.
        assertTrue(IntentResolver.canResolve(action));
        JalroTroTextEditBean bean = new JalroTroTextEditBean();
        ArrayList<JalroTroTextEditPiece> pieces = new ArrayList<>();
        pieces.add(new JalroTroTextEditPiece());
        bean.setText_pieces(pieces);
        TextEntity entity = new TextEntity();
        entity.userOptEditableTextPieces = new ArrayList<>();
        // Set before buildActivity so that the entity is already in place while setup() creates
        // the activity.
        JalroTroTextHelper.currentEntity = entity;
        Intent intent = new Intent(action).putExtra("edit_border_position", 0).putExtra("material_bean", bean);
        intent.setClassName(org.robolectric.RuntimeEnvironment.getApplication(), JalroTroTextEditActivity.class.getName());

        JalroTroTextEditActivity activity = Robolectric.buildActivity(JalroTroTextEditActivity.class, intent).setup().get();
        // The colour carries a 0x80 alpha byte, but the assertion below expects "#FF8800", so only
        // the RGB part reaches the piece's text colour.
        activity.onColorChanged(0, 0x80FF8800);
        activity.onFinish(false);

        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        // The result code is compared as the raw number 1000, not as RESULT_OK.
        assertEquals(1000, shadow.getResultCode());
        JalroTroTextEditBean result = (JalroTroTextEditBean) shadow.getResultIntent().getSerializableExtra("result_face_q_text");
        assertEquals("#FF8800", result.getText_pieces().get(0).getText_color());
    }
}
