/*
 * Shows a translucent dialog in which each face, given as a RectF, gets a tappable frame over a
 * MaskView that clears those same rectangles. newInstance puts the rectangle list into the
 * arguments, onCreateView reads it back, and onViewCreated binds the views before adding the
 * frames, which need both containers. A frame's tag holds its list index, which onClick reports
 * through onFaceSelected; the close button dismisses and reports onCancel. The back key is
 * consumed, so back does not close the dialog.
 */
package com.renvozo.meitupic.modularbeautify.remold;

import android.content.DialogInterface;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.renvozo.common.SafeDialogFragment;
import com.renvozo.meitupic.modularbeautify.R;
import com.renvozo.util.FaceDataManager;

import java.util.ArrayList;
import java.util.List;

import notch.NotchUtil;
import clickutil.RapidActionGuard;

public class FaceChooseDialog extends SafeDialogFragment implements View.OnClickListener {

	/**
	 * Interpreted as positions inside faceContainer, with each rect's left and top used as the
	 * frame's margins.
	 */
	private List<RectF> faceRects;
	private FrameLayout faceContainer;
	private MaskView maskView;
	private FaceChooseCallback listener;

	/**
	 * Needs bindViews to have run first. Sizes and offsets are truncated to int, so a rect 120.7
	 * by 80.9 at 10.5, 20.5 becomes a 120 by 80 frame at 10, 20. The frame at FaceDataManager's
	 * selected index gets the chosen-frame background.
	 */
	private void addFaceViews() {
		if (faceRects == null) return;
		maskView.setRects(faceRects);

		for (int i = 0; i < faceRects.size(); i++) {
			RectF rect = faceRects.get(i);
			ImageView iv = new ImageView(getHostActivity());
			if (i == FaceDataManager.getInstance().getSelectedIndex()) {
				iv.setBackgroundResource(R.drawable.meitu_beauty__bg_choosed_face_frame);
			} else {
				iv.setBackgroundResource(R.drawable.meitu_beauty__bg_choose_face_frame);
			}
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) rect.width(), (int) rect.height());
			params.setMargins((int) rect.left, (int) rect.top, 0, 0);
			faceContainer.addView(iv, params);
			// The tag is the list index, which onClick casts back to int.
			iv.setTag(i);
			iv.setOnClickListener(this);
		}
	}

	private void bindViews(View view) {
		faceContainer = (FrameLayout) view.findViewById(R.id.fl_content_root);
		maskView = (MaskView) view.findViewById(R.id.mask_view);
		view.findViewById(R.id.btn_close).setOnClickListener(this);
	}

	public static FaceChooseDialog newInstance(ArrayList<RectF> rects) {
		Bundle args = new Bundle();
		FaceChooseDialog fragment = new FaceChooseDialog();
		args.putParcelableArrayList("face_rect_list", rects);
		fragment.setArguments(args);
		return fragment;
	}

	public void setListener(FaceChooseCallback listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		// Taps that RapidActionGuard.isRapidTap flags are dropped before either branch runs.
		if (RapidActionGuard.isRapidTap()) {
			return;
		}


		if (v.getId() == R.id.btn_close) {
			// The state-loss variant lets dismissal run even after the host has saved its state;
			// the listener hears onCancel afterwards.
			dismissAllowingStateLoss();
			if (listener != null) {
				listener.onCancel();
			}
		} else {
			// Any other clicked view is treated as a face frame; picking a face does not dismiss
			// the dialog here.
			int index = (int) v.getTag();
			if (listener != null) {
				listener.onFaceSelected(index);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Devices with a notch get the non-fullscreen translucent theme; others also hide the
		// status bar.
		if (NotchUtil.hasNotch()) {
			setStyle(STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar);
		} else {
			setStyle(STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		}
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
		if (getArguments() != null) {
			faceRects = getArguments().getParcelableArrayList("face_rect_list");
		}

		// The key listener swallows back key events, so the back button does not close the dialog.
		getDialog().setOnKeyListener((dialog, keyCode, event) -> isBackKey(dialog, keyCode, event));
		return inflater.inflate(R.layout.meitu_reshape__dialog_fragment_choose_face, container, false);
	}

	/**
	 * Returns true for both the down and up events of the back key, consuming them; all other keys
	 * pass through.
	 */
	private static boolean isBackKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return false;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		bindViews(view);
		addFaceViews();
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		// An already-added dialog is not shown twice, and exceptions from the platform show are
		// printed and swallowed.
		if (isAdded()) return;
		try {
			super.show(manager, tag);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public int show(FragmentTransaction transaction, String tag) {
		// Same guard for the transaction overload, which returns -1 instead of a commit id when it
		// skips or fails.
		if (isAdded()) return -1;
		try {
			return super.show(transaction, tag);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	public interface FaceChooseCallback {
		void onCancel();

		void onFaceSelected(int index);
	}
}
