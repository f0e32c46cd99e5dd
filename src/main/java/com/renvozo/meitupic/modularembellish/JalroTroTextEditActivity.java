/*
 * Hosts a text-piece editor fragment for a text entity and writes the user's edits back into a
 * serializable bean, which is returned to the caller. onCreate takes the bean and the starting
 * piece index from the intent, takes the entity from JalroTroTextHelper, and starts font loading
 * seeded with the first piece's font name. The fragment reaches the entity through the listener
 * getters. Colour and alpha changes go straight into the bean, and onFinish copies the edited
 * pieces into it and closes with the result.
 */
package com.renvozo.meitupic.modularembellish;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;

import app.font.FontListRepository;
import app.xml.JalroTroTextHelper;

import com.renvozo.meitupic.meltenor.core.entities.JalroTroTextEditBean;
import com.renvozo.meitupic.meltenor.core.entities.JalroTroTextEditPiece;
import com.renvozo.meitupic.meltenor.core.entities.TextEntity;
import com.renvozo.meitupic.modularembellish.text.FragmentStickerPieceEditor;

import java.util.List;

import notch.ActivityCallbacks;

/**
 * JalroTro-- 文字编辑页
 */
public class JalroTroTextEditActivity extends AppCompatActivity implements FragmentStickerPieceEditor.EditorListener, FragmentStickerPieceEditor.StyleChangeListener, ActivityCallbacks {

    /**
     * Static, so the editor fragment reads the same entity through getSticker and
     * getEditingEntity.
     */
    public static TextEntity textEntity;
    /**
     * Holds the pieces returned to the caller; onCreate reads its first piece, so the bean needs
     * at least one.
     */
    private JalroTroTextEditBean editBean;
    /**
     * Created on the first showTextEditor call and reused on later calls.
     */
    private FragmentStickerPieceEditor textEditor;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meitu_text__activity_text_edit);

        Intent intent = getIntent();
        int border = intent.getIntExtra("edit_border_position", 0);
        editBean = (JalroTroTextEditBean) intent.getSerializableExtra("material_bean");
        textEntity = JalroTroTextHelper.currentEntity;

        FontListRepository translationListViewModel = ViewModelProviders.of(JalroTroTextEditActivity.this).get(FontListRepository.class);
        translationListViewModel.loadFonts();
        translationListViewModel.getMessageLiveData().setValue(editBean.getText_pieces().get(0).getFont_name());

        showTextEditor(border);
    }

    @Override
    public TextEntity getSticker() {
        return textEntity;
    }

    @Override
    public TextEntity getEditingEntity() {
        return textEntity;
    }

    @Override
    public void onEditorHidden() {

    }

    @Override
    public void onTypefaceChanged(Typeface typeface) {

    }

    private void showTextEditor(int insetPos) {
        // Nothing is shown when the entity is missing or has no editable pieces; otherwise the
        // soft keyboard is requested visible, and the window pans instead of resizing.
        if (textEntity != null && textEntity.editableTextPieces != null && textEntity.editableTextPieces.size() > 0) {

            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // A negative index becomes 0.
            int currentIndex = insetPos < 0 ? 0 : insetPos;
            if (textEditor == null) {
                textEditor = FragmentStickerPieceEditor.newInstance(currentIndex, true, "face_q_text_edit");
                transaction.replace(R.id.fragmentTextEdit, textEditor, "FragmentStickerPieceEditor");
            } else {
                textEditor.setCurrentPieceIndex(currentIndex);
                transaction.show(textEditor);
            }
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // commitAllowingStateLoss lets the transaction go through even after the activity
            // state has been saved.
            transaction.commitAllowingStateLoss();
        }

    }

    /**
     * Copies each user-edited piece into the bean piece at the same index, so the bean needs at
     * least as many pieces as userOptEditableTextPieces. The bean is returned under
     * result_face_q_text with result code 1000, and doTransform is not used.
     */
    @Override
    public void onFinish(boolean doTransform) {
        List<JalroTroTextEditPiece> pieces = editBean.getText_pieces();
        for (int i = 0; i < textEntity.userOptEditableTextPieces.size(); i++) {
            pieces.get(i).setText(textEntity.userOptEditableTextPieces.get(i).text);
            pieces.get(i).setFont_name(textEntity.userOptEditableTextPieces.get(i).fontName);
            pieces.get(i).setFont_path(textEntity.userOptEditableTextPieces.get(i).fontPath);
            pieces.get(i).setIs_bold(textEntity.userOptEditableTextPieces.get(i).isBold);
            pieces.get(i).setIs_vertical(textEntity.userOptEditableTextPieces.get(i).isVerticalText);
            pieces.get(i).setText_alpha(textEntity.userOptEditableTextPieces.get(i).textAlpha);
            pieces.get(i).setFont_id(textEntity.userOptEditableTextPieces.get(i).fontId);
        }
        Intent intent = new Intent();
        intent.putExtra("result_face_q_text", editBean);
        setResult(1000, intent);
        finish();
    }

    @Override
    public void onColorChanged(int position, int color) {
        // The position argument is not used, so every piece gets the same colour; the alpha byte
        // is dropped, so for example 0xFF3366CC becomes "#3366CC".
        for (JalroTroTextEditPiece piece : editBean.getText_pieces()) {
            piece.setText_color(String.format("#%06X", 0xFFFFFF & color));
        }
    }

    @Override
    public void onAlphaChanged(int alpha) {
        // Alpha is stored once on the bean, not on each piece.
        editBean.setAlpha(alpha);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Releasing back finishes the activity, and the event is still passed on to the default
        // dispatch.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            JalroTroTextEditActivity.this.finish();
        }
        return super.dispatchKeyEvent(event);
    }
}
