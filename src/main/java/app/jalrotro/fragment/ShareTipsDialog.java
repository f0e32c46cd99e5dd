/*
 * Shows two tip strings in a titleless dialog with an OK button that dismisses it. newInstance
 * stores both strings in the arguments bundle; onCreateView reads them back and sets up the
 * window, onViewCreated finds the views and binds the text, and onStart sets the window width from
 * DensityUtils.toPx(280) with height wrapping the content. Because the tips live in the arguments,
 * they are there again when the fragment is recreated.
 */
package app.jalrotro.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvozo.app.meitucamera.R;
import com.renvozo.common.SafeDialogFragment;

import java.util.Objects;

import display.DensityUtils;

public class ShareTipsDialog extends SafeDialogFragment {
    private TextView tipOneView;
    private TextView tipTwoView;
    private String   tipOne;
    private String   tipTwo;

    /**
     * Must run after initViews; before that both views are null.
     */
    private void bindTips() {
        tipOneView.setText(tipOne);
        tipTwoView.setText(tipTwo);
    }

    private void initViews(View rootView) {
        tipOneView = rootView.findViewById(R.id.tip_one);
        tipTwoView = rootView.findViewById(R.id.tip_two);
        rootView.findViewById(R.id.btn_ok).setOnClickListener(this::onOkClicked);
    }

    private void onOkClicked(View view) {
        dismiss();
    }

    /**
     * These keys must match the ones read in onCreateView; a null tip is stored and later shown as
     * empty text.
     */
    public static ShareTipsDialog newInstance(String tipOne, String tipTwo) {
        ShareTipsDialog dialog = new ShareTipsDialog();
        Bundle args = new Bundle();
        args.putString("KET_SHOW_TIP_ONE", tipOne);
        args.putString("KET_SHOW_TIP_TWO", tipTwo);
        dialog.setArguments(args);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Requires an instance made through newInstance; without arguments getArguments() returns
        // null and this throws.
        tipOne = (String) getArguments().get("KET_SHOW_TIP_ONE");
        tipTwo = (String) getArguments().get("KET_SHOW_TIP_TWO");
        // The window feature is requested here, before the content view is added to the dialog.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        Objects.requireNonNull(getDialog().getWindow()).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return inflater.inflate(R.layout.meitu_camera_meng_qiqi_share_tips_dialog, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sized in onStart because the dialog window exists by then and setAttributes takes effect
        // on it.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();

        //设置dialog的宽度，高度自适应
        params.width = DensityUtils.toPx(280);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes(params);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        // Views are bound before text is set, which bindTips depends on.
        bindTips();
    }
}
