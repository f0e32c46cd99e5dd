/*
 * Hosts the text editor fragment for a video material and returns the edited bean as the activity
 * result. launch puts the piece index and a serializable bean into the intent and stores the
 * TextEntity in a static field. This must happen before onCreate, because the fragment is only
 * shown when that entity has editable pieces. onCreate restores the bean, seeds the font
 * repository with the first piece's font and shows the fragment. Color and alpha callbacks write
 * into the bean, and notifyTextChanged sends it back with RESULT_OK and finishes.
 */
package com.renvozo.meitupic.modularembellish;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;

import com.renvozo.meitupic.meltenor.core.entities.JalroTroTextEditBean;
import com.renvozo.meitupic.meltenor.core.entities.JalroTroTextEditPiece;
import com.renvozo.meitupic.meltenor.core.entities.StickerEntity;
import com.renvozo.meitupic.meltenor.core.entities.TextEntity;
import com.renvozo.meitupic.modularembellish.text.TextEditorFragment;

import java.util.List;

import notch.ActivityCallbacks;

import app.font.FontListRepository;

public class VideoTextEditActivity extends AppCompatActivity implements
        TextEditorFragment.StickerEditListener,
        TextEditorFragment.TextStyleListener,
        ActivityCallbacks {
    /**
     * The static field is set by launch and returned by both entity getters, and nothing in this
     * class clears it.
     */
    public static TextEntity pendingTextEntity;
    private TextEditorFragment textEditFragment;
    private JalroTroTextEditBean textEditBean;

    private void showTextEditFragment(int index) {
        StickerEntity entity = pendingTextEntity;

        // Without an entity that has at least one editable piece, no fragment is shown and the
        // soft input mode is left unchanged.
        if (entity != null && entity.editableTextPieces != null && entity.editableTextPieces.size() > 0) {
            int inputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
            getWindow().setSoftInputMode(inputMode);
            FragmentTransaction beginTransaction = getSupportFragmentManager().beginTransaction();

            // A negative piece index is clamped to the first piece.
            if (index < 0) {
                index = 0;
            }

            // The first call creates and adds the fragment, while later calls reuse it and only
            // move it to the new piece.
            if (textEditFragment == null) {
                textEditFragment = TextEditorFragment.newInstance(index, true, "MEIHUA_VIDEO_EDIT");

                beginTransaction.replace(R.id.fragmentTextEdit, textEditFragment, "FragmentStickerPieceEditor");
            } else {
                textEditFragment.setPieceIndex(index);
                beginTransaction.show(textEditFragment);
            }
            beginTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // commitAllowingStateLoss lets the transaction go through even after the state has
            // been saved, instead of throwing.
            beginTransaction.commitAllowingStateLoss();
        }
    }

    public static void launch(Fragment fragment, int index, JalroTroTextEditBean entity, TextEntity textEntity, int requestCode) {
        Intent intent = new Intent(fragment.getContext(), VideoTextEditActivity.class);
        intent.putExtra("edit_border_position", index);
        intent.putExtra("material_bean", entity);
        pendingTextEntity = textEntity;
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    public void notifyTextChanged(boolean updateBorder) {
        Intent intent = new Intent();
        intent.putExtra("result_face_q_text", textEditBean);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onEditorShown() {

    }

    @Override
    public TextEntity getStickerEntity() {
        return pendingTextEntity;
    }

    @Override
    public void setPieceTypeface(Typeface typeface) {
    }

    @Override
    public TextEntity getTextEntity() {
        return pendingTextEntity;
    }

    @Override
    public void setPieceColor(int index, int color) {
        List<JalroTroTextEditPiece> pieces = textEditBean.getText_pieces();
        for (JalroTroTextEditPiece piece : pieces) {
            // Only the RGB part is kept, so 0xFF12AB34 becomes "#12AB34". Every piece gets the
            // color, whatever index is passed.
            piece.setText_color(String.format("#%06X", 0xFFFFFF & color)); // #RRGGBB
        }
    }

    @Override
    public void setPieceAlpha(int alpha) {
        textEditBean.setAlpha(alpha);
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back on key release finishes without setting a result, and the event is still passed to
        // the superclass.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            finish();
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meitu_text__activity_text_edit);
        Intent intent = getIntent();
        int pieceIndex = intent.getIntExtra("edit_border_position", 0);
        // The bean must carry at least one text piece, because the first piece's font name is read
        // below.
        textEditBean = (JalroTroTextEditBean) intent.getSerializableExtra("material_bean");

        FontListRepository fontRepository = ViewModelProviders.of(this).get(FontListRepository.class);
        fontRepository.loadFonts();
        // Posts the first piece's font name into the repository's live data after the font list
        // load has started.
        fontRepository.getMessageLiveData().setValue(textEditBean.getText_pieces().get(0).getFont_name());
        showTextEditFragment(pieceIndex);
    }
}
