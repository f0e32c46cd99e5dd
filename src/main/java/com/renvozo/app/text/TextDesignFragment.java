/*
 * Hosts a text-design screen that switches between a picture child fragment and a video child
 * fragment, with a horizontal template list, a background panel, loading overlays and a blur
 * overlay. A TextDesignController, built as TextDesignPresenter in onCreate, does the data work
 * and reports back through the TextDesignView methods, several of which post their work to the UI
 * thread through runOnUiThread. User actions go to the presenter and are forwarded to currentChild
 * through ChildFragmentCallback, the single handle on whichever child is shown. onViewCreated
 * builds the views and both adapters and shows a child before it asks the presenter to load data.
 * Messages raised while a loading overlay is visible are held in pendingToast and sent once
 * loading ends.
 */
package com.renvozo.app.text;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvozo.app.meitucamera.ActivityCamera;
import com.renvozo.app.meitucamera.multipictures.PublishImageSelectActivity;
import com.renvozo.app.text.pic.bean.TextVideoSameEffectBean;
import com.renvozo.app.text.pic.TextPicDesignFragment;
import com.renvozo.app.text.pic.widget.BasePanel;
import com.renvozo.app.text.pic.widget.TextPictureLayout;
import com.renvozo.bean.text.TextBackground;
import com.renvozo.bean.text.TextBaseTemplate;
import com.renvozo.bean.text.TextDesignItem;
import com.renvozo.bean.textpic.TextPicData;
import com.renvozo.bean.textpic.TextPicRatio;
import com.renvozo.bean.textpic.base.TextRectInfo;
import com.renvozo.framework.R;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.dialog.CommonAlertDialog;
import com.renvozo.library.uxkit.util.recyclerViewUtil.MTLinearLayoutManager;
import com.renvozo.meitupic.routingannotation.ExportedMethod;
import com.renvozo.pug.core.PugLog;
import com.renvozo.util.ActivityUtils;

import eightbitlab.com.blurview.BlurView;

import java.util.ArrayList;
import java.util.List;

import app.changevoice.TextVideoDesignFragment;

import display.DensityUtils;
import utils.NetworkUtils;
import app.window.WindowInsetsUtils;
import notch.NotchUtil;
import clickutil.RapidActionGuard;
import dorroria.ItemSpacingDecoration;
import app.util3.AppTools;
import blur.BlurHelper;
import viewmodel.TextDesignViewModel;
import textpic.design.TextBackgroundAdapter;
import textpic.design.TextTemplateAdapter;
import app.async.BackgroundExecutor;
import app.async.CameraLauncher;

/**
 * 图片/视频文字模板编辑 主Fragment
 */
public class TextDesignFragment extends Fragment implements TextDesignView {

    /**
     * Static, so once the user agrees in checkNetworkThenRun to download without Wi-Fi, later
     * checks in any instance of this fragment in the same process skip the dialog.
     */
    private static boolean networkWarningAccepted;
    /**
     * Read in onCreate from saved state or arguments and used in onViewCreated to pick the first
     * child; after that the shown type is tracked through currentChild.
     */
    private boolean isForVideo;
    private ViewGroup topBarLayout;
    private View backButton;
    private ImageView backgroundImage;
    private TextView nextButton;
    private RecyclerView templateList;
    private View loadingView;
    /**
     * Inflated from a ViewStub the first time an inline loading state is requested; null until
     * then, so each use checks it.
     */
    private View sameEffectLoadingView;
    /**
     * Made visible for both loading modes, so isLoadingVisible reads this view rather than
     * loadingView, and its visibility decides whether messages are held back.
     */
    private View loadingViewBackground;
    /**
     * Created in onCreate, given to the panel's BlurView as its blur algorithm and to the
     * presenter through getBlurTarget, and destroyed on BackgroundExecutor in onDestroy.
     */
    private BlurHelper blurHelper;
    /**
     * Holds one message only; a second message raised during the same loading overwrites the
     * first, and the held one is sent when updateLoadingState hides the overlay.
     */
    private String pendingToast;
    /**
     * Shared by the fade-in and the fade-out so each new animation can cancel the one still
     * running on blurImage.
     */
    private ObjectAnimator blurAnimator;
    private ImageView blurImage;
    private BackgroundPanel backgroundPanel;
    private TextTemplateAdapter templateAdapter;
    /**
     * Created inside the BackgroundPanel constructor, so it stays null until initViews builds the
     * panel.
     */
    private TextBackgroundAdapter backgroundAdapter;
    /**
     * Built in onCreate; receives user actions and reports results back through the TextDesignView
     * methods.
     */
    private TextDesignController presenter;
    /**
     * The child currently shown, set by switchChildFragment; it is null until onViewCreated first
     * calls that method, and onBackPressed is the one method here that checks it for null.
     */
    private ChildFragmentCallback currentChild;
    /** 视频Fragment被隐藏的时候，我们会暂存视频Fragment */
    private TextVideoDesignFragment savedVideoFragment;
    /** 记录待定位的列表位置 */
    private int pendingScrollPosition = -1;

    /**
     * Runs on the UI thread through showBlurAsync; the null check covers a call before initViews
     * has found the view.
     */
    private void showBlurBitmap(final Bitmap bitmap) {
        if (this.blurImage != null) {
            this.blurImage.setImageBitmap(bitmap);
        }
    }

    /**
     * Runs on BackgroundExecutor, posted from onDestroy.
     */
    private void releaseBlurHelper() {
        this.blurHelper.destroy();
    }

    /** 滚动模板列表到指定位置 */
    private void scrollTemplateToPosition(int centerPosition) {
        // Used by onHiddenChanged to replay a position stored while hidden; without a layout
        // manager the call does nothing.
        RecyclerView.LayoutManager layoutManager = this.templateList.getLayoutManager();
        if (layoutManager != null) {
            layoutManager.smoothScrollToPosition(this.templateList, null, centerPosition);
        }
    }


    /**
     * Attached to the cancel button of the inline loading view when that view is first inflated.
     */
    private void onLoadingCancelClicked(View v) {
        this.presenter.cancelLoading();
    }

    /**
     * Switches the overlays for a loading state: fullScreen shows loadingView with its title, the
     * inline mode uses sameEffectLoadingView and hides loadingView, and loadingViewBackground is
     * shown in both.
     */
    private void updateLoadingState(final boolean isLoading,
            final boolean fullScreen,
            final int titleResId) {
        // This runs as a posted task, so by then the activity may be finishing or the view gone;
        // in that case no view is touched.
        if (getActivity() == null || getActivity().isFinishing() || getView() == null) {
            return;
        }
        if (isLoading) {
            this.loadingViewBackground.setVisibility(View.VISIBLE);
            if (fullScreen) {
                this.loadingView.setVisibility(View.VISIBLE);
                TextView title = this.loadingView.findViewById(R.id.title);
                // 0 is the no-title value, so the title is hidden instead of being set from
                // resource id 0.
                if (titleResId == 0) {
                    title.setVisibility(View.GONE);
                } else {
                    title.setVisibility(View.VISIBLE);
                    title.setText(titleResId);
                }
                if (this.sameEffectLoadingView != null) {
                    this.sameEffectLoadingView.setVisibility(View.GONE);
                }
            } else {
                if (this.sameEffectLoadingView == null) {
                    // A ViewStub can be inflated only once, so the inflated view is kept in the
                    // field and reused on every later call.
                    this.sameEffectLoadingView = ((ViewStub) getView()
                            .findViewById(com.renvozo.app.meitucamera.R.id.meitu_text_design_same_effect_loading_vs)).inflate();
                    this.sameEffectLoadingView.findViewById(com.renvozo.app.meitucamera.R.id.btn_negative)
                    .setOnClickListener(v -> onLoadingCancelClicked(v));
                }
                TextView title = this.sameEffectLoadingView.findViewById(com.renvozo.app.meitucamera.R.id.title);
                title.setText(titleResId);
                // Lifts any width limit set in the layout so a long title is not cut short.
                title.setMaxWidth(Integer.MAX_VALUE);
                this.loadingView.setVisibility(View.GONE);
            }
        } else {
            // Hiding clears every overlay together, because either mode may have been in use.
            this.loadingView.setVisibility(View.GONE);
            this.loadingViewBackground.setVisibility(View.GONE);
            if (this.sameEffectLoadingView != null) {
                this.sameEffectLoadingView.setVisibility(View.GONE);
            }
            // Sends the message held back during loading and clears it so it is not shown twice.
            if (!TextUtils.isEmpty(this.pendingToast)) {
                sendTextToHost(this.pendingToast);
                this.pendingToast = null;
            }
        }
    }

    /**
     * Positive action of the exit dialog opened in onExitConfirm.
     */
    private static void finishActivity(Activity activity, DialogInterface dialog, int which) {
        activity.finish();
    }

    /**
     * Sets the static flag after running the action, so once accepted the non-Wi-Fi warning is not
     * shown again in this process.
     */
    private static void confirmDownload(Runnable onConfirm, DialogInterface dialog, int which) {
        if (onConfirm != null) {
            onConfirm.run();
        }
        TextDesignFragment.networkWarningAccepted = true;
    }

    /**
     * Runs the cancel callback if one is given and leaves the flag unset, so the warning appears
     * again on the next check.
     */
    private static void cancelDownload(Runnable onCancel, DialogInterface dialog, int which) {
        if (onCancel != null) {
            onCancel.run();
        }
    }

    /**
     * Called from showToastFormatted; like the two wrappers below it, it only forwards to
     * sendTextToHost.
     */
    private void showTextAfterLoad(final String str) {
        this.sendTextToHost(str);
    }

    private void showToastAfterLoad(String str) {
        this.sendTextToHost(str);
    }

    private void showToastOnUi(String str) {
        this.sendTextToHost(str);
    }

    /**
     * Runs on the UI thread through updateBackgroundsAsync.
     */
    private void updateBackgroundList(List backgroundItems) {
        this.backgroundAdapter.resetItems(backgroundItems);
    }

    /**
     * Routes a text-rect update by its type: 0 refreshes an item in the background list, 1 in the
     * template list, and any other type is ignored.
     */
    private void updateTextRect(TextRectInfo textRectInfo) {
        try {
            if (textRectInfo.getType() == 0) {
                this.backgroundAdapter.refreshItem(this.backgroundPanel.backgroundList, textRectInfo);
            } else if (textRectInfo.getType() == 1) {
                this.templateAdapter.refreshItem(this.templateList, textRectInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the UI thread through updateTemplateItems, with the templates taken out of each
     * TextDesignItem.
     */
    private void updateTemplateList(List templateItems) {
        this.templateAdapter.resetItems(templateItems);
    }

    private void notifyTemplateChanged() {
        this.templateAdapter.notifyDataSetChanged();
    }

    private void scrollBackgroundToId(final long backgroundId) {
        int backgroundPosition = this.backgroundAdapter.findPositionById(backgroundId);
        // Only positions above zero scroll; a result of zero or below leaves the list where it is,
        // so the first item is not scrolled to from here.
        if (backgroundPosition > 0) {
            this.backgroundPanel.backgroundList.scrollToPosition(backgroundPosition);
        }
    }

    private void scrollTemplateToId(long templateId) {
        int templatePosition = this.templateAdapter.findPositionById(templateId);
        if (templatePosition >= 0) {
            // 隐藏时先记录位置，显示后再滚动
            if (isHidden()) {
                // Only the latest position is kept; onHiddenChanged posts it to the list once
                // shown and resets it to -1.
                this.pendingScrollPosition = templatePosition;
            } else {
                RecyclerView.LayoutManager layoutManager = this.templateList.getLayoutManager();
                if (layoutManager != null) {
                    layoutManager.smoothScrollToPosition(this.templateList, null, templatePosition);
                }
            }
        }
    }

    /**
     * 在图片模板与视频模板的子Fragment之间切换
     */
    @SuppressWarnings("RedundantCast")
    private void switchChildFragment(boolean isForVideo) {
        String picTag = getString(com.renvozo.app.meitucamera.R.string.meitu_fragment_tag_text_pic_design);
        // Children are looked up by tag, so a fragment already in the child manager, including one
        // restored by it, is reused instead of being added again.
        Fragment picFragment = getChildFragmentManager().findFragmentByTag(picTag);
        String videoTag = getString(com.renvozo.app.meitucamera.R.string.meitu_fragment_tag_text_video_design);
        Fragment videoFragment = getChildFragmentManager().findFragmentByTag(videoTag);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // The picture child is added whenever it is missing, even when the video child is
        // requested, so it exists after every call and can be hidden behind the video child.
        if (picFragment == null) {
            picFragment = new TextPicDesignFragment();
            transaction.add(com.renvozo.app.meitucamera.R.id.meitu_text_design_fragment_container, picFragment, picTag);
            Bundle picBundle = new Bundle();
            // Forwards the edit position from this fragment's arguments, or -1 when there are
            // none, to the picture child under the same key.
            int editPosition = getArguments() == null ? -1 : getArguments()
                    .getInt("KEY_TEXTPICTURE_EDIT_POSITION", -1);
            picBundle.putInt("KEY_TEXTPICTURE_EDIT_POSITION", editPosition);
            picFragment.setArguments(picBundle);
            this.currentChild = (ChildFragmentCallback) picFragment;
        }
        if (isForVideo) {
            if (videoFragment == null) {
                // Reuses the video fragment stashed by onHiddenChanged when there is one, and
                // clears the field so the same instance is not added twice.
                videoFragment = this.savedVideoFragment != null ? this.savedVideoFragment
                        : TextVideoDesignFragment.newInstance(null, null, null, 0);
                this.savedVideoFragment = null;
                transaction.add(com.renvozo.app.meitucamera.R.id.meitu_text_design_fragment_container, videoFragment, videoTag);
            }
        }
        // Example: on the first call with isForVideo false, the new picture child is shown and
        // hide is null because no video child exists yet, so nothing is hidden.
        Fragment show = isForVideo ? videoFragment : picFragment;
        this.currentChild = (ChildFragmentCallback) show;
        Fragment hide = isForVideo ? picFragment : videoFragment;
        transaction.show(show);
        if (hide != null) {
            transaction.hide(hide);
        }
        // Runs the transaction at once, so new children are attached and have received attachHost
        // through onAttachFragment before callers use currentChild; state loss is allowed so the
        // commit does not throw after the host state was saved.
        transaction.commitNowAllowingStateLoss();
    }

    private void sendTextToHost(final String text) {
        // Delivers a message through whichever of the three host activity types holds this
        // fragment; for any other activity, an unavailable one, or null or empty text, nothing is
        // shown.
        if (ActivityUtils.isUnavailable(getActivity())) {
            return;
        }
        if (TextUtils.isEmpty(text)) {
            return;
        }

        if (getActivity() instanceof TextDesignActivity) {
            ((TextDesignActivity) getActivity()).showStatePrompt(text);
        } else if (getActivity() instanceof ActivityCamera) {
            ((ActivityCamera) getActivity()).showPromptTwoSeconds(text);
        } else if (getActivity() instanceof PublishImageSelectActivity) {
            ((PublishImageSelectActivity) getActivity()).showStatePrompt(text);
        }
    }

    /***
     * 图片文字
     */
    @ExportedMethod
    @SuppressWarnings("unused")
    public static Bundle getTextPictureDesignSchemeBundle(String text, long itemId, String topicVal) {
        // Builds the arguments read by onCreate and applyDefaultTemplate2: picture mode, the
        // template id to preselect, the starting text, and a topic later passed to openEditor.
        Bundle bundle = new Bundle();
        bundle.putBoolean("EXTRA_IS_FOR_VIDEO", false);
        bundle.putLong("EXTRA_TEMPLATE_ID", itemId);
        bundle.putString("EXTRA_TEXT", text);
        bundle.putString("EXTRA_TOPIC", topicVal);
        return bundle;
    }

    /***
     * 视频文字
     */
    @ExportedMethod
    @SuppressWarnings("unused")
    public static Bundle getTextVideoDesignSchemeBundle(long itemId, String topicVal) {
        // Like the picture variant but with the video flag set and no starting text, so onCreate
        // reads a null text.
        Bundle bundle = new Bundle();
        bundle.putBoolean("EXTRA_IS_FOR_VIDEO", true);
        bundle.putLong("EXTRA_TEMPLATE_ID", itemId);
        bundle.putString("EXTRA_TOPIC", topicVal);
        return bundle;
    }

    private void adjustListBottomMargin(View view) {
        Context context = view.getContext();
        int screenWidth = DensityUtils.getScreenWidth();
        // Adds the navigation bar height to the height DensityUtils reports before comparing
        // against a 9:16 area.
        int screenHeight = DensityUtils.getScreenHeight()
                + WindowInsetsUtils.getNavigationBarHeight(context);
        if (!TextPictureLayout.shouldOffsetBottomBar(TextPicRatio.RATIO_9_16, screenWidth,
                screenHeight)) {
            // Spare height when a 9:16 area fills the screen width, with width/9 done in integer
            // division first; example: 1080 wide and 2340 high gives 1080/9*16 = 1920, diff 420,
            // half 210.
            int diff =
                    screenHeight - (screenWidth / 9 * 16);
            int half = diff / 2;
            // The margin is set only when half the spare height is larger than the mode bar height
            // in pixels; in the example 210 must exceed that dimension, otherwise the list keeps
            // its layout margin.
            if (half > getResources()
                    .getDimensionPixelSize(com.renvozo.app.meitucamera.R.dimen.meitu_camera__mode_bar_height)) {
                ViewGroup.MarginLayoutParams layoutParams =
                        (ViewGroup.MarginLayoutParams) this.templateList.getLayoutParams();
                layoutParams.bottomMargin = half;
                this.templateList.requestLayout();
            }
        }
    }

    private void applyTextToFirstTemplate(String text) {
        // Selects the first template with the given text and true as the third argument; with an
        // empty list nothing happens.
        if (this.templateAdapter.getItemCount() >= 1) {
            TextBaseTemplate template = (TextBaseTemplate) this.templateAdapter.getItems().get(0);
            this.presenter.selectTemplate(template, text, true);
        }
    }

    private int dpToPx(float dp) {
        float scale = this.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel; example: 8 dp at density 2.7
        // gives 21.6 + 0.5 = 22.1, which becomes 22.
        return (int) (dp * scale + 0.5f);
    }

    private TextBaseTemplate findTemplateById(long templeId) {
        // Linear scan returning the first match, or null when there is no adapter or no item has
        // the id; the -1 that callers pass for a missing id matches only an item whose id is -1.
        if (this.templateAdapter != null) {
            List<TextBaseTemplate> items = this.templateAdapter.getItems();
            for (TextBaseTemplate templateResp : items) {
                if (templateResp.getId() == templeId) {
                    return templateResp;
                }
            }
        }
        return null;
    }

    public static Bundle getTextPictureEditBundle(TextPicData textPic, int position) {
        // Arguments for editing an existing picture; the TextPicData reaches the presenter through
        // onCreate and openEditor through onNextClicked, and switchChildFragment forwards the
        // position to the picture child.
        Bundle bundle = new Bundle();
        bundle.putBoolean("EXTRA_IS_FOR_VIDEO", false);
        bundle.putParcelable("EXTRA_TEXT_PIC_DATA", textPic);
        bundle.putInt("KEY_TEXTPICTURE_EDIT_POSITION", position);
        return bundle;
    }

    public static Bundle getVideoSameEffectBundle(boolean isForVideo,
            String feedId,
            String mediaId) {
        // Arguments with a feed id and media id that onCreate passes straight to the presenter.
        Bundle bundle = new Bundle();
        bundle.putBoolean("EXTRA_IS_FOR_VIDEO", isForVideo);
        bundle.putString("EXTRA_FEED_ID", feedId);
        bundle.putString("EXTRA_MEDIA_ID", mediaId);
        return bundle;
    }

    private void bindViewsBackClick() {
        // Wires backgroundImage to open or close the background panel on each tap.
        this.backgroundImage.setOnClickListener(v -> onBackgroundToggleClicked(v));
    }

    private void bindBackButtonClick() {
        this.backButton.setOnClickListener(v -> onBackClicked(v));
    }

    private void bindNextButtonClick() {
        this.nextButton.setOnClickListener(v -> onNextClicked(v));
    }

    private void initTemplateList() {
        this.templateList.setLayoutManager(
                new MTLinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        MTLinearLayoutManager templateLayoutManager =
                (MTLinearLayoutManager) this.templateList.getLayoutManager();
        if (templateLayoutManager != null) {
            templateLayoutManager.setScrollSpeed(25.0f);
        }
        this.templateList.addItemDecoration(new ItemSpacingDecoration(dpToPx(8f)));
        // The adapter starts empty and is filled later by updateTemplateItems; a tap reports the
        // template and its position to onTemplateSelected.
        this.templateAdapter = new TextTemplateAdapter(this, new ArrayList<>(),
                (v, templateResp, index) -> onTemplateSelected(v, templateResp, index));
        this.templateList.setAdapter(this.templateAdapter);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews(View view) {
        this.loadingView = view.findViewById(com.renvozo.app.meitucamera.R.id.meitu_text_design_loading_view);
        this.loadingViewBackground =
                view.findViewById(com.renvozo.app.meitucamera.R.id.meitu_text_design_loading_view_bg);
        this.topBarLayout = view.findViewById(com.renvozo.app.meitucamera.R.id.meitu_text_design_top_bar_lyt);
        this.backButton = view.findViewById(com.renvozo.app.meitucamera.R.id.meitu_text_design_back_btn);
        this.backgroundImage = view.findViewById(com.renvozo.app.meitucamera.R.id.meitu_text_design_background_iv);
        this.nextButton = view.findViewById(com.renvozo.app.meitucamera.R.id.meitu_text_design_next_btn);
        this.templateList = view.findViewById(com.renvozo.app.meitucamera.R.id.meitu_text_design_template_rv);
        this.blurImage = view.findViewById(com.renvozo.app.meitucamera.R.id.community_text_pic_edit_blur_view);

        // Constructing the panel also creates backgroundAdapter, so updateBackgroundsAsync has no
        // effect before this point.
        this.backgroundPanel = new BackgroundPanel(view.getContext());

        // 关闭列表的默认动画效果
        this.templateList.setItemAnimator(null);
        // Runs after templateList has been found, since it changes that list's bottom margin.
        adjustListBottomMargin(view);

        // On a notched screen the top bar and the loading background are given a top margin for
        // the status bar.
        if (NotchUtil.hasNotch()) {
            WindowInsetsUtils.setTopMarginToStatusBar(this.topBarLayout);
            WindowInsetsUtils.setTopMarginToStatusBar(this.loadingViewBackground);
        }
    }

    private boolean isCurrentVideo2() {
        // True for any child that is not the picture fragment, including a null currentChild, so
        // before the first switchChildFragment this reports video.
        return !(this.currentChild instanceof TextPicDesignFragment);
    }

    private boolean isLoadingVisible() {
        // loadingViewBackground is visible for both full-screen and inline loading, so this covers
        // both modes.
        return this.loadingViewBackground.getVisibility() == View.VISIBLE;
    }

    private void applyDefaultTemplate2(String text, long itemTemplateId) {
        // Chooses the template to preselect in order: the id from the arguments, then
        // itemTemplateId, then a fallback by mode; example: if argument id 5 is in the list but
        // not downloaded, the text first goes onto template 0 with true, then template 5 is
        // selected with false and scrolled to.
        PugLog.recordLevel1("TextDesign", "applyDefaultTemplate() called with: text = ["
                + text + "], lastTemplateId = [" + itemTemplateId + "]");
        TextBaseTemplate templateResp = findTemplateById(
                getArguments() == null ? -1 : getArguments().getLong("EXTRA_TEMPLATE_ID", -1));
        if (templateResp == null) {
            PugLog.recordLevel1("TextDesign", "applyDefaultTemplate(): template == null");
            templateResp = findTemplateById(itemTemplateId);
        }
        if (templateResp == null) {
            PugLog.recordLevel1("TextDesign", "applyDefaultTemplate(): isCurrentVideo() = "
                    + isCurrentVideo2());
            // In video mode the first template whose isVideo is true is used; if there is none,
            // nothing is selected or scrolled.
            if (isCurrentVideo2()) {
                // 找到第一个视频模板
                for (TextBaseTemplate template : (List<TextBaseTemplate>) this.templateAdapter.getItems()) {
                    if (template.isVideo()) {
                        if (template.isDownloaded()) {
                            this.presenter.selectTemplate(template, text, true);
                        } else {
                            // 未下载的话，先仅填充文字
                            applyTextToFirstTemplate(text);
                            this.presenter.selectTemplate(template, text, false);
                        }
                        scrollTemplateToId(template.getId());
                        break;
                    }
                }
            } else {
                // In picture mode the fallback only puts the text on the first template.
                applyTextToFirstTemplate(text);
            }
        } else {
            PugLog.recordLevel1("TextDesign", "applyDefaultTemplate(): template.isDownloaded() = "
                    + templateResp.isDownloaded());
            if (templateResp.isDownloaded()) {
                this.presenter.selectTemplate(templateResp, text, true);
            } else {
                // 未下载的话，先仅填充文字
                applyTextToFirstTemplate(text);
                this.presenter.selectTemplate(templateResp, text, false);
            }
            scrollTemplateToId(templateResp.getId());
        }
    }

    private void onBackgroundToggleClicked(View v) {
        // Each tap of backgroundImage flips the panel between shown and dismissed.
        if (!this.backgroundPanel.isShowing()) {
            this.backgroundPanel.show();
            // Opening the background panel tells the child to close its own panel, so only one is
            // open at a time (true dismisses it).
            this.currentChild.setPanelOpen(true);
        } else {
            this.backgroundPanel.dismiss();
        }
    }

    private void onBackClicked(View v) {
        FragmentActivity activity = getActivity();
        // Hands the press to the activity's own back handling, skipped when the activity is
        // unavailable.
        if (ActivityUtils.isUnavailable(activity)) {
            return;
        }
        activity.onBackPressed();
    }

    private void onNextClicked(View v) {
        // A tap the guard reports as rapid within 2000 is dropped, so repeated taps do not open
        // the editor more than once.
        if (RapidActionGuard.isRapidTapWithin(2000)) {
            return;
        }
        // The last template is saved before the editor opens; the TextPicData and topic passed to
        // the child come from the arguments, not from saved state.
        this.presenter.saveLastTemplate();
        Bundle arguments = this.getArguments();
        this.currentChild.openEditor(v,
                arguments == null ? null : arguments.getParcelable("EXTRA_TEXT_PIC_DATA"),
                arguments == null ? null : arguments.getString("EXTRA_TOPIC"));
    }

    private void onTemplateSelected(View view, TextBaseTemplate template, int index) {
        // 获取文字
        this.presenter.selectTemplate(template, this.getCurrentText(), false);
        // The child is told of the choice right after the presenter, then the list scrolls to
        // bring the tapped item into view.
        this.currentChild.onTemplateChosen(template);
        // 滚动到点击位置
        RecyclerView.LayoutManager layoutManager = this.templateList.getLayoutManager();
        if (layoutManager != null) {
            layoutManager.smoothScrollToPosition(this.templateList, null, index);
        }
    }

    @Override
    public void onBackgroundChanged(TextBackground background) {
        // Forwarded unchanged to the shown child.
        this.currentChild.onBackgroundSelected(background);
    }

    @Override
    public void onImagePicked(Uri uri, int requestCode) {
        FragmentActivity activity = getActivity();
        if (ActivityUtils.isUnavailable(activity)) {
            return;
        }
        // Skipped when the activity is unavailable; otherwise the child handles the image, with
        // this fragment passed along.
        this.currentChild.onImageResult(this, uri, requestCode);
    }

    @Override
    public void restoreSelection(long templateId, long backgroundId) {
        // 滚动到选中的模板与背景
        scrollTemplateToId(templateId);
        // Uses the same rules as the two scroll helpers: a hidden fragment defers the template
        // scroll, and a background position of zero is not scrolled to.
        scrollBackgroundToId(backgroundId);
    }

    @Override
    public void applyDefaultTemplateAsync(String text, long itemTemplateId) {
        // Posted to the UI thread because applyDefaultTemplate2 reads the template adapter and
        // scrolls the template list.
        runOnUiThread(() -> applyDefaultTemplate2(text, itemTemplateId));
    }


    @Override
    public void showPendingText(String text) {
        // While loading is visible the text is held for updateLoadingState to send; otherwise it
        // is posted to the UI thread at once.
        if (isLoadingVisible()) {
            // Loading的时候先暂存，Loading结束后再提示
            this.pendingToast = text;
        } else {
            runOnUiThread(() -> showToastOnUi(text));
        }
    }

    @Override
    public String getCurrentText() {
        // Requires that switchChildFragment has shown a child, since currentChild is used without
        // a check.
        return this.currentChild.getText();
    }

    @Override
    public void onTemplateApplied(TextBaseTemplate template, String templateText, boolean isAppliedWithoutDownload) {
        // 切换子Fragment
        if (template.isVideo() != isCurrentVideo2()) {
            switchChildFragment(template.isVideo());
        }

        // Records on the template whether this fragment is hidden at the moment it is handed to
        // the child.
        template.mFragmentIsHidden = isHidden();

        this.currentChild.onTemplateApply(template, templateText, isAppliedWithoutDownload);
    }

    @Override
    public void showBlurAsync(Bitmap bitmap) {
        runOnUiThread(() -> showBlurBitmap(bitmap));
    }

    @Override
    public void saveTextState(String text, String topic, int letterCount, int lineCount, long templateId) {
        // Forwards to the shown child; the int the child returns is not used.
        currentChild.saveState(text, topic, letterCount, lineCount, templateId);
    }

    @Override
    public void checkNetworkThenRun(Runnable onConfirm, Runnable onCancel) {
        FragmentActivity activity = getActivity();
        if (ActivityUtils.isUnavailable(activity)) {
            return;
        }
        // The dialog appears only while the warning is not yet accepted and the device is not on
        // Wi-Fi; otherwise onConfirm runs at once.
        if (!TextDesignFragment.networkWarningAccepted
                && !NetworkUtils.isWifiConnected(BaseApplication.getApplication())) {
            new CommonAlertDialog.Builder(activity)
                    .setTitle(R.string.network_alert)
                    .setMessage(com.renvozo.app.meitucamera.R.string.non_wifi_alert)
                    .setPositiveButton(R.string.continue_download,
                            (dialog, which) -> confirmDownload(onConfirm, dialog, which))
                    .setNegativeButton(R.string.meitu_cancel,
                            (dialog, which) -> cancelDownload(onCancel, dialog, which))
                    .setFullScreen(true).create().show();
        } else {
            onConfirm.run();
        }
    }


    @Override
    public void updateLoadingAsync(boolean isLoading, boolean fullScreen, int statusResId) {
        runOnUiThread(() -> updateLoadingState(isLoading, fullScreen, statusResId));
    }

    @Override
    public void playBlurFadeIn() {
        Activity activity = getActivity();
        if (ActivityUtils.isUnavailable(activity)) {
            return;
        }
        // Asks the presenter to blur the window's decor view; showBlurAsync is the method in this
        // class that puts a bitmap on blurImage.
        this.presenter.blurBackground(activity.getWindow().getDecorView());
        // The old bitmap is cleared and the view starts fully transparent, so the new blur fades
        // in from nothing over 500 ms.
        this.blurImage.setImageBitmap(null);
        this.blurImage.setVisibility(View.VISIBLE);
        this.blurImage.setAlpha(0f);
        // 取消前一个动画
        if (this.blurAnimator != null) {
            this.blurAnimator.cancel();
        }
        // 模糊图淡入
        this.blurAnimator = ObjectAnimator.ofFloat(this.blurImage, "alpha", 0f, 1f);
        this.blurAnimator.setDuration(500).start();
    }

    @Override
    public void updateTemplateItems(@NonNull List<TextDesignItem> itemList) {
        // The templates are extracted on the calling thread; only the adapter update is posted to
        // the UI thread.
        List templateArray = new ArrayList<>();
        for (int i = 0; i < itemList.size(); i++) {
            TextDesignItem designItem = itemList.get(i);
            templateArray.add(designItem.getTemplate());
        }
        runOnUiThread(() -> updateTemplateList(templateArray));
    }

    @Override
    public void updateBackgroundsAsync(@NonNull List<TextBackground> data) {
        // Does nothing until the background panel, and with it backgroundAdapter, has been built.
        if (this.backgroundAdapter != null) {
            runOnUiThread(() -> updateBackgroundList(data));
        }
    }

    @Override
    public void onTextChanged(String text) {
        // Pushes the text into the shown child.
        this.currentChild.setText(text);
    }

    @Override
    public void showToastRes(int strId) {
        String text = BaseApplication.getApplication().getString(strId);
        // Same holding rule as showPendingText: the message waits while loading is visible,
        // otherwise it is posted.
        if (isLoadingVisible()) {
            // 此时Loading，等下一次显示
            this.pendingToast = text;
        } else {
            runOnUiThread(() -> showToastAfterLoad(text));
        }
    }

    @Override
    public boolean onExitConfirm() {
        // The confirm dialog appears only when the child's canExit is true for the presenter's
        // data; the return value tells the caller whether the back press was taken.
        if (this.currentChild.canExit(presenter.getTextPicData())) {
            Activity activity = getActivity();
            if (ActivityUtils.isUnavailable(activity)) {
                return false;
            }
            // OK finishes the activity; the cancel button has no listener.
            AppTools.showConfirmDialog(activity,
                    null,
                    getString(com.renvozo.app.meitucamera.R.string.alert_dialog_img_edit_back_title),
                    getString(com.renvozo.app.meitucamera.R.string.ok),
                    (dialog, which) -> finishActivity(activity, dialog, which),
                    getString(com.renvozo.app.meitucamera.R.string.meitu_cancel),
                    null);
            return true;
        }
        return false;
    }

    @Override
    public void cancelLoading() {
        this.presenter.cancelLoading();
    }

    @Override
    public TextBaseTemplate getSelectedTemplate() {
        // The template adapter's current selection.
        return templateAdapter.getSelected();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result goes to the presenter after the default handling.
        this.presenter.onActivityResult(requestCode, resultCode, data);
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
        // Each attached child that implements the callback receives this fragment as its host;
        // with commitNowAllowingStateLoss this happens before switchChildFragment returns.
        if (childFragment instanceof ChildFragmentCallback) {
            ((ChildFragmentCallback) childFragment).attachHost(this);
        }
    }

    /**
     *
     * @return 是否拦截返回键
     */
    public boolean onBackPressed() {
        // While the full-screen loading view is up the press is not intercepted; the inline
        // loading view does not block it, and otherwise the shown child decides.
        if (loadingView != null && loadingView.getVisibility() == View.VISIBLE) {
            return false;
        }
        if (currentChild != null && currentChild.onBackPressed()) {
            return true;
        }
        return false;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.blurHelper = new BlurHelper(getContext());

        Bundle arguments = getArguments();
        String text;
        String feedId;
        String mediaId;
        TextPicData textPicData;
        boolean onlyShowPicture;

        // Saved state wins over the arguments; onSaveInstanceState writes no feed or media id, so
        // both read as null after a restore.
        if (savedInstanceState != null) {
            text = savedInstanceState.getString("EXTRA_TEXT");
            this.isForVideo = savedInstanceState.getBoolean("EXTRA_IS_FOR_VIDEO", false);
            textPicData = savedInstanceState.getParcelable("EXTRA_TEXT_PIC_DATA");
            feedId = savedInstanceState.getString("EXTRA_FEED_ID");
            mediaId = savedInstanceState.getString("EXTRA_MEDIA_ID");
            onlyShowPicture = savedInstanceState.getBoolean("EXTRA_ONLY_SHOW_PICTURE", false);
        } else {
            if (arguments == null) {
                text = null;
                this.isForVideo = false;
                feedId = null;
                mediaId = null;
                textPicData = null;
                onlyShowPicture = false;
            } else {
                text = arguments.getString("EXTRA_TEXT");
                this.isForVideo = arguments.getBoolean("EXTRA_IS_FOR_VIDEO", false);
                textPicData = arguments.getParcelable("EXTRA_TEXT_PIC_DATA");
                feedId = arguments.getString("EXTRA_FEED_ID");
                mediaId = arguments.getString("EXTRA_MEDIA_ID");
                onlyShowPicture = arguments.getBoolean("EXTRA_ONLY_SHOW_PICTURE", false);
            }
        }
        // The view model is scoped to this fragment and handed to the presenter together with the
        // values resolved above.
        TextDesignViewModel viewModel = ViewModelProviders.of(this).get(TextDesignViewModel.class);
        this.presenter = new TextDesignPresenter(this, this.isForVideo, text, feedId, mediaId, onlyShowPicture,
                textPicData, viewModel);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(com.renvozo.app.meitucamera.R.layout.meitu_text_design_fragment, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The blur helper is released on BackgroundExecutor instead of on the main thread.
        BackgroundExecutor.execute(this::releaseBlurHelper);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        String videoTag = getString(com.renvozo.app.meitucamera.R.string.meitu_fragment_tag_text_video_design);
        // 隐藏的时候，暂存并移除视频Fragment
        if (hidden) {
            Fragment videoFragment = getChildFragmentManager().findFragmentByTag(videoTag);
            if (videoFragment instanceof TextVideoDesignFragment) {
                this.savedVideoFragment = (TextVideoDesignFragment) videoFragment;
                // The video child is told to suppress its voice reload before it is removed, and
                // the instance is kept so the show branch or switchChildFragment can add it back.
                this.savedVideoFragment.suppressVoiceReload();
                getChildFragmentManager().beginTransaction()
                        .remove(this.savedVideoFragment)
                        .commitAllowingStateLoss();
            } else {
                // With no video child there is nothing to put back later.
                this.savedVideoFragment = null;
            }
        } else {
            // 显示的时候，如果当前是视频，那么重新添加视频Fragment
            if (isCurrentVideo2() && this.savedVideoFragment != null) {
                getChildFragmentManager().beginTransaction()
                        .add(com.renvozo.app.meitucamera.R.id.meitu_text_design_fragment_container, this.savedVideoFragment, videoTag)
                        .commitAllowingStateLoss();
            }
        }
        // 显示后滚动到隐藏期间记录的位置
        if (!hidden && this.pendingScrollPosition >= 0) {
            final int centerPosition = this.pendingScrollPosition;
            this.templateList.post(() -> scrollTemplateToPosition(centerPosition));
            this.pendingScrollPosition = -1;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // 恢复的时候，模糊图逐渐隐藏
        if (this.blurImage.getVisibility() == View.VISIBLE) {
            if (this.blurAnimator != null) {
                this.blurAnimator.cancel();
            }
            this.blurAnimator = ObjectAnimator.ofFloat(this.blurImage, "alpha", 1f, 0f);
            this.blurAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation, boolean isReverse) {
                    // INVISIBLE hides the view while keeping its place in the layout.
                    blurImage.setVisibility(View.INVISIBLE);
                }
            });
            this.blurAnimator.setDuration(500).start();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // 保存子Fragment的状态
        outState.putString("EXTRA_TEXT", this.currentChild.getText());
        outState.putBoolean("EXTRA_IS_FOR_VIDEO", isCurrentVideo2());
        outState.putBoolean("EXTRA_ONLY_SHOW_PICTURE", getArguments() != null
                && getArguments().getBoolean("EXTRA_ONLY_SHOW_PICTURE", false));
        // 如果当前显示的是图片，可以保存单独的对象
        if (!isCurrentVideo2()) {
            // The cast matches the check above, since only a TextPicDesignFragment makes
            // isCurrentVideo2 false; in video mode no TextPicData is saved, so onCreate reads null
            // for it.
            outState.putParcelable("EXTRA_TEXT_PIC_DATA", ((TextPicDesignFragment) this.currentChild).buildDefaultData());
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        initViews(view);
        bindBackButtonClick();
        bindNextButtonClick();
        initTemplateList();
        bindViewsBackClick();

        // 控件初始化完成，启动初始化
        switchChildFragment(this.isForVideo);
        // Loading starts only after a child is shown and both adapters exist, because the
        // callbacks it triggers forward to currentChild and fill the adapters.
        this.presenter.loadData();
    }

    @Override
    public BlurHelper getBlurTarget() {
        // The same helper the background panel's BlurView uses as its algorithm.
        return this.blurHelper;
    }

    @Override
    public void onRefresh() {
        this.currentChild.refresh();
    }

    @Override
    public int getTopBarBottom() {
        // Bottom edge of the top bar in its parent's coordinates, 0 before layout.
        return this.topBarLayout.getBottom();
    }

    @Override
    public void runOnUiThread(Runnable action) {
        Activity activity = getActivity();
        // When the activity is unavailable the action is logged and dropped, not queued, so every
        // posted update from this class is lost in that state.
        if (ActivityUtils.isUnavailable(activity)) {
            PugLog.recordLevel1("TextDesign", "runOnUiThread() failed");
            return;
        }
        activity.runOnUiThread(action);
    }

    @Override
    public void setBackgroundPanelVisible(boolean isShowing) {
        // true dismisses the panel and false expands it.
        if (isShowing) {
            this.backgroundPanel.dismiss();
        } else {
            this.backgroundPanel.expand();
        }
    }

    @Override
    public void onItemConfirmed(TextDesignItem designItem,
            TextBackground selectedBackground,
            Object data,
            boolean[] payloads,
            boolean vip) {
        // 类型与当前子Fragment不匹配时切换
        if (designItem.isVideoOnly() ^ isCurrentVideo2()) {
            switchChildFragment(designItem.isVideoOnly());
        }
        Object newData = data;
        // 内置模板应用到图片模板时，将视频同款数据转换为TextPicData
        if (!designItem.isVideoOnly() && designItem.getPicture().isBuiltIn()) {
            if (data instanceof TextVideoSameEffectBean) {
                TextVideoSameEffectBean videoSameEffectData = (TextVideoSameEffectBean) data;

                // The new picture data takes the same-effect content and background id, a 1.0
                // value, a {0, 0} pair and the 9:16 ratio string, with the other fields null or
                // zero.
                TextPicData newPicData = new TextPicData(videoSameEffectData.getContent(), null,
                        1.0f, new int[]{0, 0}, TextPicRatio.RATIO_9_16.toString(),
                        0L, null, 0L, videoSameEffectData.getBackgroundId(),
                        null, null);
                newData = newPicData;
            }
        }
        this.currentChild.confirmItem(designItem, selectedBackground, newData, payloads, vip);
    }

    @Override
    public boolean checkNetworkAvailable() {
        // Returns true when no network is available, after the error message is shown or held;
        // false means a network is present.
        if (!NetworkUtils.isNetworkAvailable(getContext())) {
            showToastRes(com.renvozo.app.meitucamera.R.string.material_center_feedback_error_network);
            return true;
        }
        return false;
    }

    @Override
    public void showLoadingRes(int loadingResId) {
        // Starts the album picker through CameraLauncher with loadingResId among its arguments.
        CameraLauncher.launchAlbum(null, this,
                0,
                -1,
                16,
                false, false, loadingResId, false, null);
    }

    @Override
    public void showToastFormatted(@StringRes int stringRes, Object... formatArgs) {
        // Formats the string with the arguments through the application context, then follows the
        // same holding rule as the other message methods.
        String text = BaseApplication.getApplication().getString(stringRes, formatArgs);
        if (isLoadingVisible()) {
            // 此时Loading，等下一次显示
            this.pendingToast = text;
        } else {
            runOnUiThread(() -> showTextAfterLoad(text));
        }

    }

    @Override
    public void onDataChanged() {
        // The presenter resets its download info first, then the whole template list is rebound on
        // the UI thread.
        this.presenter.resetDownloadInfo();
        runOnUiThread(() -> notifyTemplateChanged());
    }

    @Override
    public int getTemplateListTop() {
        // Top edge of the template list in its parent's coordinates, 0 before layout.
        return this.templateList.getTop();
    }

    @Override
    public void onTextRectChanged(TextRectInfo textRectInfo) {
        // Posted to the UI thread, where updateTextRect routes it by type.
        runOnUiThread(() -> updateTextRect(textRectInfo));
    }

    @Override
    public LifecycleOwner getLifecycleOwner() {
        // This fragment is the lifecycle owner handed to callers.
        return this;
    }

    /**
     * Panel built on BasePanel that holds the background list; as an inner class it uses the outer
     * presenter, currentChild and blurHelper, and its constructor creates the outer
     * backgroundAdapter.
     */
    private class BackgroundPanel extends BasePanel {

        /**
         * Field initializers run after the BasePanel constructor returns, so panelView must
         * already be set there.
         */
        private RecyclerView backgroundList = panelView
                .findViewById(com.renvozo.app.meitucamera.R.id.meitu_text_design_background_rv);
        private ImageView hideButton = panelView
                .findViewById(com.renvozo.app.meitucamera.R.id.meitu_text_design_background_hide_iv);

        private void onHideClicked(View v) {
            // Dismisses through the outer field, which refers to this same panel once initViews
            // has assigned it.
            backgroundPanel.dismiss();
        }

        private void onBackgroundItemSelected(View view, TextBackground background, int index) {
            // The presenter records the choice, then the child applies it, then the list scrolls
            // to the tapped item; the layout manager set in the constructor is used here without a
            // null check.
            presenter.selectBackground(background);
            currentChild.applyBackground(background);
            this.backgroundList.getLayoutManager().smoothScrollToPosition(this.backgroundList, null, index);
        }


        @Override
        public void show() {
            super.show();
            // Each time the panel opens it jumps without animation to the selected background; a
            // negative position leaves the list where it is.
            int selectedPosition = backgroundAdapter.getSelectedPosition();
            if (selectedPosition >= 0) {
                // 选中则滚动一下
                this.backgroundList.scrollToPosition(selectedPosition);
            }
        }


        private BackgroundPanel(@NonNull Context context) {
            super(context, com.renvozo.app.meitucamera.R.layout.meitu_text_pic_background_panel_layout);

            this.backgroundList.setItemAnimator(null);

            // 初始化模糊背景
            BlurView blurView = panelView.findViewById(com.renvozo.app.meitucamera.R.id.meitu_text_pic_background_panel_blur_v);
            // The blur is set up only when the layout has the blur view and the activity and its
            // window are available; it samples the decor view, clears frames to black and uses the
            // outer blurHelper as its algorithm.
            if (blurView != null) {
                Activity activity = getActivity();
                if (!ActivityUtils.isUnavailable(activity)) {
                    Window window = activity.getWindow();
                    if (window != null) {
                        ViewGroup decorView = (ViewGroup) window.getDecorView();
                        blurView.setupWith(decorView)
                                .setFrameClearDrawable(new ColorDrawable(Color.BLACK))
                                .setBlurAlgorithm(blurHelper)
                                .e(false);
                    }
                }
            }

            this.hideButton.setOnClickListener((v) -> onHideClicked(v));

            // 初始化背景列表
            this.backgroundList.setLayoutManager(new MTLinearLayoutManager(getContext(),
                    LinearLayoutManager.HORIZONTAL, false));
            MTLinearLayoutManager backgroundLayoutManager = (MTLinearLayoutManager) this.backgroundList.getLayoutManager();
            if (backgroundLayoutManager != null) {
                backgroundLayoutManager.setScrollSpeed(25.0f);
            }
            this.backgroundList
                    .addItemDecoration(new ItemSpacingDecoration(dpToPx(8f)));
            // Assigns the outer backgroundAdapter, so building this panel is what makes that field
            // non-null; a tap reports to onBackgroundItemSelected.
            backgroundAdapter = new TextBackgroundAdapter(TextDesignFragment.this,
                    new ArrayList<>(),
                    (view, background, index) -> onBackgroundItemSelected(view, background, index)
                    );
            this.backgroundList.setAdapter(backgroundAdapter);
        }

    }


    /**
     * Contract between this host and its picture and video children: the host forwards text,
     * templates, backgrounds, images, editor requests and back presses through it, and gives
     * itself to each child through attachHost.
     */
    public interface ChildFragmentCallback {

        /**
         * True means the child consumed the press, and the host then reports it as intercepted.
         */
        boolean onBackPressed();

        void attachHost(TextDesignView textDesignFragment);

        void refresh();

        void onTemplateChosen(TextBaseTemplate template);

        void onBackgroundSelected(TextBackground background);

        /**
         * Called with true when the host opens its background panel.
         */
        void setPanelOpen(boolean panelOpen);

        void onImageResult(Fragment fragment, Uri uri, int requestCode);

        void openEditor(View v, Parcelable parcelable, String topic);

        void confirmItem(TextDesignItem designItem, TextBackground selectedBackground,
                Object data, boolean[] payloads, boolean vip);

        /**
         * Read when a template is tapped, when getCurrentText is asked, and when state is saved.
         */
        String getText();

        void setText(String str);

        void applyBackground(TextBackground background);

        void onTemplateApply(TextBaseTemplate template, String templateText, boolean isAppliedWithoutDownload);

        /**
         * True makes the host show the exit confirmation dialog.
         */
        boolean canExit(TextPicData textPicData);

        /**
         * Called through saveTextState; the host does not use the returned value.
         */
        int saveState(String text, String topic, int letterCount, int lineCount, long templateId);

    }

}
