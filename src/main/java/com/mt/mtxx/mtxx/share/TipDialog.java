/*
 * Shows two lines of tip text and an OK button in a titleless dialog fragment 295dp wide.
 * newInstance stores both strings in the arguments bundle, and onCreateView reads them back and
 * inflates the layout. onViewCreated then finds the views, binds the text and wires OK to dismiss.
 * Keeping the texts in arguments lets them survive the fragment being recreated.
 */
package com.mt.mtxx.mtxx.share;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvozo.common.SafeDialogFragment;
import com.renvozo.puzzle.R;

import java.util.Objects;

import display.DensityUtils;

public class TipDialog extends SafeDialogFragment {

	private String tipOneText ;
	private String tipTwoText ;

	private TextView tipOneView;

	private TextView tipTwoView;

	private void bindTips () {
		tipOneView.setText(tipOneText);
		tipTwoView.setText(tipTwoText);
	}

	private void initViews (View root) {
		tipOneView = (TextView) root.findViewById(R.id.tip_one);
		tipTwoView = (TextView) root.findViewById(R.id.tip_two);
		root.findViewById(R.id.btn_ok).setOnClickListener(this::onOkClicked);
	}

	private void onOkClicked (View v) {
		dismiss();
	}

	public static TipDialog newInstance(String tipOneText , String tipTwoText) {
		TipDialog dialog = new TipDialog();
		Bundle bundle = new Bundle();
		bundle.putString(KET_SHOW_TIP_ONE, tipOneText);
		bundle.putString(KET_SHOW_TIP_TWO, tipTwoText);
        dialog.setArguments(bundle);
		return dialog;
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater , @Nullable ViewGroup container , @Nullable Bundle savedInstanceState) {
		// Requires the fragment to be built through newInstance, since that is what sets the
		// arguments read here.
		tipOneText = (String) getArguments().get(KET_SHOW_TIP_ONE) ;
		tipTwoText = (String) getArguments().get(KET_SHOW_TIP_TWO) ;
		// The title feature has to be removed before the content is inflated into the dialog
		// window.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = getDialog().getWindow();
		Objects.requireNonNull(window);
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		return inflater.inflate(R.layout.meitu_app__save_and_share_tips_dialog, container, false);
	}

	@Override
	public void onStart () {
		super.onStart();
		// The width is applied in onStart, after the dialog window exists, and overrides the
		// layout's own width; height wraps the content.
		WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
		int width = DensityUtils.dip2px(295.0F);
		params.width = width ;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		getDialog().getWindow().setAttributes(params);
	}

	@Override
	public void onViewCreated(@NonNull View view , @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initViews(view);
		bindTips();
	}
	/**
	 * newInstance and onCreateView share these keys, so both must use the same constants for the
	 * texts to round-trip.
	 */
	private static final String KET_SHOW_TIP_ONE = "KET_SHOW_TIP_ONE" ;
	private static final String KET_SHOW_TIP_TWO = "KET_SHOW_TIP_TWO" ;
}
