/*
 * Dialog fragment that shows one remote image and a confirm button in a transparent, centered
 * window of fixed size. newInstance puts the package name and image url into the arguments;
 * onCreate reads them back before onCreateView. onCreateView loads the image with Glide and wires
 * the button. A click reports the package and url, runs the listener given to setListener, then
 * dismisses.
 */
package com.renvozo.mtcpdownload.ui;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.renvozo.mtcpdownload.R;
import com.renvozo.mtcpdownload.statistics.StatisticsHelper;
import album.share.ActionCallback;
import com.renvozo.mtcpdownload.util.DimenUtils;

/**
 * 引导弹层提示
 *
 * 弹出透明背景的引导界面，监听用户的点击行为
 */
public class GuideDialogFragment extends BaseDialogFragment {
    private String pkgName, imageUrl;
    private ActionCallback listener;
    private ImageView imageView;
    private Button confirmButton;

    /**
     * Arguments survive the system recreating the fragment, but the listener field does not, so a
     * recreated dialog reports and dismisses without calling back.
     */
    public static GuideDialogFragment newInstance(String pkgName, String imgUrl) {
        GuideDialogFragment fragment = new GuideDialogFragment();
        Bundle args = new Bundle();
        args.putString("extra_pkg_name", pkgName);
        args.putString("extra_img_url", imgUrl);
        fragment.setArguments(args);
        return fragment;
    }

    private void readArguments() {
        Bundle args = getArguments();
        if (args != null) {
            pkgName = args.getString("extra_pkg_name");
            imageUrl = args.getString("extra_img_url");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dl_fragment_download_guide, container, false);
        // Runs here because the dialog already exists once onCreateView is called; getDialog() is
        // used without a null check.
        configureWindow();
        bindViews(view);
        return view;
    }

    private void bindViews(View view) {
        imageView = view.findViewById(R.id.ivGuideImg);
        confirmButton = view.findViewById(R.id.btnGuideOK);
        // Glide.with(this) ties the load to this fragment's lifecycle, so it stops when the dialog
        // is destroyed.
        Glide.with(this).load(imageUrl).into(imageView);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getSafeContext() != null) {
                    //埋点
                    StatisticsHelper.trackToastPicClick2(getSafeContext(), pkgName, imageUrl);
                }
                if (listener != null) {
                    //回调点击事件
                    listener.onAction();
                }
                // dismissAllowingStateLoss still works if the click arrives after the host has
                // saved its state, where dismiss would throw.
                dismissAllowingStateLoss();
            }
        });
    }

    private void configureWindow() {
        getDialog().setCanceledOnTouchOutside(true);
        Window window = getDialog().getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        // Sizes are given in dp and converted, so the window is 280 by 405 dp at any density, e.g.
        // 840 by 1215 px at density 3.
        lp.width = DimenUtils.dp2px(getSafeContext(), 280.0F);
        lp.height = DimenUtils.dp2px(getSafeContext(), 405.0F);
        window.setAttributes(lp);
    }

    public void setListener(ActionCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle must run before the dialog is created, which is why it is called in onCreate.
        setStyle(STYLE_NO_TITLE, R.style.dl_DownloadGuideDialogTheme);
        readArguments();
    }
}
