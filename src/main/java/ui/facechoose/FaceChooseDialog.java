/*
 * A translucent dialog that draws a clickable frame over each face rectangle it is given, so the
 * user can pick one face or close. The rectangles go into the arguments in newInstance, are read
 * back in onCreateView and laid out in onViewCreated, so onCreateView must run before
 * initFaceViews. A click on a frame reports its index through FaceChooseListener, and the close
 * button dismisses the dialog and reports onClose. Destroying the dialog finishes the host
 * activity, and it also logs a close event unless a face was chosen.
 */
package ui.facechoose;

import android.content.DialogInterface;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.app.meitucamera.R;
import com.renvozo.app.meitucamera.mengqiqi.remold.MaskView;
import com.renvozo.common.SafeDialogFragment;
import com.renvozo.util.FaceDataManager;

import clickutil.RapidActionGuard;
import notch.NotchUtil;

import java.util.ArrayList;
import java.util.List;

public class FaceChooseDialog extends SafeDialogFragment implements View.OnClickListener {

    private FrameLayout fl_content_root;

    private MaskView mask_view;
    private FaceChooseListener mChooseListener;
    /**
     * Set only when a face click reached a listener. onDestroy reads it to decide whether to send
     * the close event.
     */
    private boolean choseFaceClick = false;
    private List<RectF> faceRectList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Screens with a notch get the translucent theme without the fullscreen flag, and others
        // get the fullscreen variant.
        if (NotchUtil.hasNotch()) {
            setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar);
        } else {
            setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        }
    }

    public static FaceChooseDialog newInstance(ArrayList<RectF> faceRectList) {
        Bundle bundle = new Bundle();
        FaceChooseDialog faceChooseDialog = new FaceChooseDialog();
        bundle.putParcelableArrayList("face_rect_list", faceRectList);
        faceChooseDialog.setArguments(bundle);
        return faceChooseDialog;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        initFaceViews();
    }

    private void initFaceViews() {

        // With no rectangles in the arguments, only the mask and the close button show.
        if (faceRectList == null) {
            return;
        }
        mask_view.setRects(faceRectList);
        for (int i = 0; i < faceRectList.size(); i++) {
            RectF rect = faceRectList.get(i);
            ImageView imageView = new ImageView(getHostActivity());
            // The face at FaceDataManager's selected index gets the chosen-frame background, and
            // every other face gets the plain frame.
            if (i == FaceDataManager.getInstance().getSelectedFaceIndex()) {
                imageView.setBackgroundResource(R.drawable.meitu_beauty__bg_choosed_face_frame);
            } else {
                imageView.setBackgroundResource(R.drawable.meitu_beauty__bg_choose_face_frame);
            }
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            // Rectangle values are used directly as the frame's pixel size and top-left margins,
            // with fractions cut off. RectF(10.7, 20.2, 110.9, 70.5) gives a 100 by 50 frame at
            // left 10, top 20, so the rectangles must already be in fl_content_root's coordinates.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) rect.width(), (int) rect.height());
            params.setMargins((int) rect.left, (int) rect.top, 0, 0);
            fl_content_root.addView(imageView, params);
            // The tag holds the face's index, which onClick reads back.
            imageView.setTag(i);
            imageView.setOnClickListener(this);
        }
    }

    private void bindViews(View root) {
        fl_content_root = (FrameLayout) root.findViewById(R.id.fl_content_root);
        mask_view = (MaskView) root.findViewById(R.id.mask_view);
        root.findViewById(R.id.btn_close).setOnClickListener(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        if(getArguments() != null){
            faceRectList = getArguments().getParcelableArrayList("face_rect_list");
        }
        return inflater.inflate(R.layout.meitu_jalrotro__dialog_fragment_choose_face, container, false);
    }

    @Override
    public void onClick(View v) {
        // Taps that come too quickly are ignored.
        if (RapidActionGuard.isRapidTap()) {
            return;
        }
        if (v.getId() == R.id.btn_close) {
            this.dismissAllowingStateLoss();
            if (mChooseListener != null) {
                mChooseListener.onClose();
            }
        } else {
            // Every view except btn_close that uses this listener is treated as a face frame, so
            // its tag must be an Integer.
            int faceIndex = (int) v.getTag();
            // Without a listener, a face click does nothing and choseFaceClick stays false.
            if (mChooseListener != null) {
                choseFaceClick = true;
                mChooseListener.onFaceChosen(faceIndex);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(!choseFaceClick){
            EventReporter.onEvent("zaldemex_choosepic_x_click");
        }
        // The host activity is finished however the dialog is torn down, whether the user closed
        // it or chose a face.
        if (getHostActivity() != null) {
            getHostActivity().finish();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    public void setListener(FaceChooseListener l) {
        this.mChooseListener = l;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Does nothing if already added, and catches exceptions from the base show so this call
        // never throws.
        if (isAdded()) {
            return;
        }
        try {
            super.show(manager, tag);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        if (isAdded()) {
            // Returns -1 when the show is skipped or fails, in place of the transaction's id.
            return -1;
        }
        try {
            return super.show(transaction, tag);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Callbacks from onClick: onClose after the close button dismisses, onFaceChosen with the
     * tapped frame's index.
     */
    public interface FaceChooseListener {

        void onClose();

        void onFaceChosen(int faceIndex);
    }
}
