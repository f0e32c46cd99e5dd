/*
 * Runs the text-picture design screen: an editable text layout over a template background, a 1:1
 * or 9:16 ratio toggle, and a bottom panel with colour and font lists. View events go to a
 * presenter, which calls back through the TextPicFragmentView methods to apply templates, fonts,
 * colours and backgrounds to the layout. The host TextDesignView is set by attachHost and cleared
 * in onDetach, and supplies toasts, panels and screen limits. Views and the font panel with its
 * adapters are built in onCreateView, and the presenter is built last in onViewCreated. Saving
 * ends in finishWithResult, which returns a result or opens publishing, then finishes the
 * activity.
 */
package com.renvozo.app.text.pic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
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
import android.view.Window;
import android.webkit.URLUtil;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.internal.CheckableImageButton;
import com.renvozo.app.meitucamera.R;
import com.renvozo.app.text.TextCropBgActivity;
import com.renvozo.app.text.TextDesignView;
import com.renvozo.app.text.pic.widget.BasePanel;
import colorpicker.ColorList;
import com.renvozo.app.text.pic.widget.TextPictureLayout;
import com.renvozo.bean.text.TextBackground;
import com.renvozo.bean.text.TextBaseTemplate;
import com.renvozo.bean.text.TextDesignItem;
import com.renvozo.bean.textpic.TextPicColor;
import com.renvozo.bean.textpic.TextPicData;
import com.renvozo.bean.textpic.TextPicFont;
import com.renvozo.bean.textpic.TextPicRatio;
import com.renvozo.bean.textpic.TextPicTemplate;
import com.renvozo.bean.textpic.base.DecorationSource;
import com.renvozo.library.analytics.sdk.observer.param.EventParam;
import com.renvozo.library.uxkit.util.recyclerViewUtil.MTLinearLayoutManager;
import com.renvozo.library.uxkit.widget.color.AbsColorBean;
import com.renvozo.meitupic.meltenor.core.fonts.entity.FontEntity;
import com.renvozo.mtcommunity.publish.PublishStore;
import com.renvozo.analyticswrapper.FeedEventReporter;
import com.renvozo.util.ActivityUtils;

import app.async.BackgroundExecutor;
import app.bridge.CommunityLauncher;
import app.camera.viewmodel.IntValueViewModel;
import app.data.loader.CursorMapper;
import app.font.FontListRepository;
import app.material.MaterialDataControl;
import app.window.WindowInsetsUtils;
import eightbitlab.com.blurview.BlurView;
import utils.NetworkUtils;
import notch.NotchUtil;
import prefs.PrefsHelper;
import dorroria.ItemSpacingDecoration;
import textpic.design.TextPicFontAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@SuppressLint("RestrictedApi")
public class TextPicDesignFragment extends Fragment implements TextPicFragmentView {
    /**
     * Used at setup and as the fallback in isSquareRatio before the toggle exists; any value other
     * than RATIO_1_1 leaves the button unchecked.
     */
    public static final TextPicRatio DEFAULT_RATIO = TextPicRatio.RATIO_9_16;

    /**
     * Final list passed to the font adapter's constructor when the panel is built.
     */
    @NonNull private final List<TextPicFont> fonts = new ArrayList();
    /**
     * Built in onCreateView; its constructor also creates colorAdapter and fontAdapter, so both
     * stay null until then.
     */
    private FontPanel fontPanel;
    private ImageView fontIcon;
    private ContentLoadingProgressBar loadingBar;
    private TextPicFontAdapter fontAdapter;
    private ColorList<TextPicColor> colorAdapter;
    private CheckableImageButton ratioButton;
    private TextPictureLayout textLayout;
    /**
     * Created at the end of onViewCreated; setRatio with save true or any TextListener callback
     * before that would find it null.
     */
    private TextPicActivityView presenter;
    /**
     * Set by attachHost and cleared in onDetach; methods that call it without a null check assume
     * the fragment is still attached.
     */
    private TextDesignView host;
    private ViewGroup topBar;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.meitu_text_pic_design_fragment, container, false);
        topBar = view.findViewById(R.id.meitu_text_pic_design_top_bar_lyt);
        textLayout = view.findViewById(R.id.meitu_text_pic_layout);
        loadingBar = view.findViewById(R.id.meitu_text_pic_pb);
        fontIcon = view.findViewById(R.id.meitu_text_design_font_iv);
        ratioButton = view.findViewById(R.id.meitu_text_design_ratio_1_1_cb);

        // Must come after the findViewById calls; when the panel layout has a blur view, its
        // constructor reads host.getBlurTarget(), so attachHost must already have run.
        fontPanel = new FontPanel(view.getContext());

        // Only notched screens push the top bar down to the status bar.
        if (NotchUtil.hasNotch()) {
            WindowInsetsUtils.setTopMarginToStatusBar(topBar);
        }

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Order matters: the ratio button is set with save false before the presenter exists, and
        // the presenter is created last.
        setupRatioButton();
        setupTextLayoutCallbacks();
        setupFontIconClick();

        presenter = new TextPicDesignPresenter(this, ViewModelProviders.of(this)
                .get(FontListRepository.class));
    }

    /**
     * Rounds to the nearest pixel: 10dp at density 2.75 gives 27.5 + 0.5 = 28.0, cast to 28.
     */
    private int dpToPx(float dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    private void setupRatioButton() {
        ratioButton.setOnClickListener(this::onRatioClick);
        setRatio(DEFAULT_RATIO, false);
    }

    private void setupFontIconClick() {
        fontIcon.setOnClickListener(this::onFontIconClick);
    }

    private void setupTextLayoutCallbacks() {
        textLayout.setAdapter(new TextListener());
    }

    /**
     * Measures how far the scaled layout's bottom edge reaches past the top of the host's template
     * list, clamped at 0. With top 100, pivotY 200, height 400 and scaleY 0.5, the pivot sits at
     * 300 and the bottom at 300 + 200 x 0.5 = 400; a list top of 350 gives 50.
     */
    private int getBottomLimit() {
        int top = (int) (textLayout.getTop() + textLayout.getPivotY());
        int height = (int) (top + (textLayout.getHeight() - textLayout.getPivotY()) * textLayout.getScaleY());
        return Math.max(0, height - host.getTemplateListTop());
    }

    /**
     * Mirror of getBottomLimit for the top edge: with the same numbers the scaled top is 300 - 200
     * x 0.5 = 200, so a top bar bottom of 250 gives an overlap of 50, and no overlap gives 0.
     */
    private int getTopLimit() {
        int top = (int) (textLayout.getTop() + textLayout.getPivotY());
        int top1 = (int) (top - textLayout.getPivotY() * textLayout.getScaleY());
        return Math.max(0, host.getTopBarBottom() - top1);
    }

    /**
     * The toggle's checked state holds the ratio; before the button is bound it falls back to
     * DEFAULT_RATIO, which is 9:16 here, so the result is false.
     */
    private boolean isSquareRatio() {
        if (ratioButton == null) { return DEFAULT_RATIO == TextPicRatio.RATIO_1_1; }
        return ratioButton.isChecked();
    }

    @Override
    public TextPicRatio getRatio() {
        return isSquareRatio() ? TextPicRatio.RATIO_1_1 : TextPicRatio.RATIO_9_16;
    }

    @Override
    public void setRatio(TextPicRatio ratio, boolean save) {
        // Any ratio other than RATIO_1_1 unchecks the button, so getRatio then reports 9:16. With
        // save false only the button changes and the presenter is not told.
        ratioButton.setChecked(ratio == TextPicRatio.RATIO_1_1);
        if (save) {
            presenter.changeRatio(ratio);
        }
    }

    private void applyTextHint(String template) {
        // A null or empty template text shows the placeholder hint; onDragEnded turns that same
        // placeholder back into an empty string before editing.
        textLayout.updateTextContent(TextUtils.isEmpty(template) ? "轻触即可输入" : template);
    }

    /**
     * Flips to the other ratio and stores the change through the presenter, then may show the
     * ratio tip.
     */
    private void onRatioClick(View view) {
        if (isSquareRatio()) {
            setRatio(TextPicRatio.RATIO_9_16, true);
        } else {
            setRatio(TextPicRatio.RATIO_1_1, true);
        }
        showRatioTipIfNeeded();
    }

    private void onFontIconClick(View view) {
        if (!fontPanel.isShowing()) {
            fontPanel.show();
            // Opening the font panel closes the host's background panel, so only one is open at a
            // time (true dismisses it).
            host.setBackgroundPanelVisible(true);
        } else {
            fontPanel.dismiss();
        }
    }

    /**
     * Called on the UI thread from onSaveComplete. Does nothing if the activity is unavailable;
     * otherwise the activity is always finished after either setting a result or opening the
     * publish screen.
     */
    private void finishWithResult(TextPicData info, String path, TextPicTemplate template, TextBackground background, TextPicFont font, String template_text, boolean save, String topic) {
        Activity activity = getActivity();
        if (ActivityUtils.isActivityUnavailable(activity)) { return; }

        // The given data is rebuilt from the current layout when the layout has a text container,
        // when the fragment has no arguments, or when no data was given.
        if (textLayout.hasTextContainer() || getArguments() == null || info == null) {
            info = buildData(path, template, background, font, template_text);
        }
        if (save) {
            Intent intent = new Intent();
            intent.putExtra("KEY_TEXTPICTURE_INFO", info);
            intent.putExtra("KEY_TEXTPICTURE_PATH", path);
            // The edit position comes from the arguments and is -1 when there are no arguments or
            // no such key.
            intent.putExtra("KEY_TEXTPICTURE_EDIT_POSITION", getArguments() == null ? -1 : getArguments().getInt("KEY_TEXTPICTURE_EDIT_POSITION", -1));
            activity.setResult(Activity.RESULT_OK, intent);
        } else {
            info.setTopic(topic);
            // A publish type of 0 is replaced by 11 before launching; any other value is kept.
            if (PublishStore.INSTANCE.getPublishType() == 0) {
                PublishStore.INSTANCE.setPublishType(11);
            }

            CommunityLauncher.openPublishForTextImage(activity, path, info);
        }

        activity.finish();
    }

    private void showFonts(List<TextPicFont> fonts) {
        // Hides the font row for an empty list, then has Glide preload each font's selected
        // thumbnail into its cache ahead of use.
        fontPanel.fontList.setVisibility(fonts.isEmpty() ? View.GONE : View.VISIBLE);
        fontAdapter.setFonts(fonts);

        for (TextPicFont font : fonts) {
            Glide.with(this).download(font.getThumbnailSelected()).preload();
        }
    }

    private void trackMaterialEvent(String event, String id) {
        List<EventParam.Param> params = new ArrayList(1);
        params.add(new EventParam.Param("素材ID", id));
    }

    /**
     * Shows the ratio tip on the first three clicks: a stored count of 0, 1 or 2 shows the toast
     * and stores count + 1, and 3 or more returns at once. A negative stored count is stored as 1.
     */
    private void showRatioTipIfNeeded() {
        int count = PrefsHelper.getInt("text_pic_design_settings", "SP_KEY_CLICK_RATIO_COUNT");
        if (count >= 3) { return; }
        showToast(R.string.meitu_text_pic_toast_scale_tips);
        PrefsHelper.putInt("text_pic_design_settings", "SP_KEY_CLICK_RATIO_COUNT", count >= 0 ? count + 1 : 1);
    }

    // Marks an online font as downloaded when its file already exists at one of the expected paths.
    private boolean ensureFontInstalled(String fontPath, TextPicFont font) {
        // Named ttf but set for any of the three accepted extensions.
        boolean ttf = false;

        // A missing file never matches, whatever the names say.
        if (!new File(fontPath).exists()) { return false; }

        // Expected names come from the file name in the font URL with .zip swapped for .ttf, .otf
        // or .ttc; a URL ending in abc.zip with download dir /fonts/ accepts /fonts/abc.ttf,
        // /fonts/abc.otf and /fonts/abc.ttc.
        String fileName = URLUtil.guessFileName(font.getUrl().toString(), null, null);
        FontEntity entity = font.getFontEntity();
        String ttfPath = entity.getDownloadDirPath() + fileName.replace(".zip", ".ttf");
        String otfPath = entity.getDownloadDirPath() + fileName.replace(".zip", ".otf");
        String ttcPath = entity.getDownloadDirPath() + fileName.replace(".zip", ".ttc");

        if (fontPath.equals(ttfPath) || fontPath.equals(otfPath) || fontPath.equals(ttcPath)) { ttf = true; } else {
            // Fallback: the URL file name without .zip goes through getMappingFontName, and a
            // non-empty result is tried with the same three extensions in the download directory.
            String mappingFontName = FontEntity.getMappingFontName(fileName.replace(".zip", ""));
            if (!TextUtils.isEmpty(mappingFontName)) {
                if ((fontPath.equals(entity.getDownloadDirPath() + mappingFontName + ".ttf")) ||
                        (fontPath.equals(entity.getDownloadDirPath() + mappingFontName + ".otf")) ||
                        (fontPath.equals(entity.getDownloadDirPath() + mappingFontName + ".ttc"))) {
                    ttf = true;
                }
            }
        }

        // Only a matching, existing file for a font not yet flagged as downloaded rewrites the
        // entity and saves it; an already downloaded font still returns true with no write.
        if (ttf && new File(fontPath).exists() && !font.isDownloaded()) {
            if (!TextUtils.isEmpty(entity.getUrl())) {
                // id2 is set from the md5-derived long of the entity URL only when that URL is
                // non-empty.
                entity.id2 = CursorMapper.md5Long(entity.getUrl());
            }
            entity.setDownloadProgress(100);
            entity.setDownloadStatus(2);
            entity.setDownloadedTime(System.currentTimeMillis());
            entity.setFontPath(fontPath);
            entity.updateTtfName(fontPath);
            MaterialDataControl.saveDownloadEntities(entity);
        }

        return ttf;
    }

    /**
     * Callbacks from the text layout, registered in onViewCreated; they use the fragment's views,
     * adapters, presenter and host, so they assume all are set.
     */
    private class TextListener implements TextPictureLayout.TextPictureListener {

        @Override
        public void onDragEnded(boolean closeKeyboard) {
            // Number of text blocks that accept input, passed to startEditText. It stays -1 when
            // the selected template is not a TextPicTemplate or has no data or blocks for the
            // current ratio; blocks with max counts 5, 0 and 8 give 2.
            int count = -1;
            TextBaseTemplate template = host.getSelectedTemplate();
            if ((template instanceof TextPicTemplate)) {
                TextPicTemplate.Data data = ((TextPicTemplate) template).getData(getRatio());
                if ((data != null) && (data.getTextBlocks() != null)) {
                    count = 0;
                    for (int i = 0; i < data.getTextBlocks().size(); i++) {
                        TextPicTemplate.TextBlock block = data.getTextBlocks().get(i);
                        if (block.getTextMaxCount() > 0) { count++; }
                    }
                }
            }

            // Before editing starts, the host plays its blur fade-in and the placeholder hint is
            // sent as empty text; afterwards setPanelOpen(true) dismisses the font panel.
            host.playBlurFadeIn();
            String text = textLayout.getText();
            if (Objects.equals(text, "轻触即可输入")) { text = ""; }
            presenter.startEditText(getActivity(), text, count, closeKeyboard);
            setPanelOpen(true);
            host.setBackgroundPanelVisible(true);
        }

        @Override
        public void postTask(Runnable runnable) {
            // Runs on the shared background executor, not the UI thread, so runnables that touch
            // views must post back.
            BackgroundExecutor.getExecutor().submit(runnable);
        }

        @Override
        public int getTopLimit() {
            return TextPicDesignFragment.this.getTopLimit();
        }

        @Override
        public void onTextColorChanged(int index) {
            // Copies a colour change made inside the layout onto the colour list's selection.
            colorAdapter.findColor(index, false);
        }

        @Override
        public void onFontLoadFailed(String path) {
            // On a failed font load the presenter's exit handling runs first, then the font
            // adapter is told to clear the downloaded font at that path.
            presenter.onExit();
            fontAdapter.clearDownloadedFont(path);
        }

        @Override
        public int getBottomLimit() {
            return TextPicDesignFragment.this.getBottomLimit();
        }

        @Override
        public void setBusy(boolean set) {
            // ContentLoadingProgressBar may delay showing or hiding briefly, so a very short busy
            // period may never show the bar.
            if (set) {
                loadingBar.show();
            } else {
                loadingBar.hide();
            }
        }

        @Override
        public void onTextLayoutChanged() {
        }
    }

    @Override
    public void onTemplateChosen(TextBaseTemplate template) {
        // The presenter always gets the click; the length check below runs only for non-video
        // templates, which must be TextPicTemplate instances for the cast.
        presenter.onTemplateClicked(template);

        if (!template.isVideo()) {
            TextPicTemplate.Data data = ((TextPicTemplate) template).getData(getRatio());
            if (data != null) {
                String text = textLayout.getText();
                // Newlines are removed before counting, so line breaks never count toward the
                // limit. Over the limit, a toast formatted with the limit is shown, with the
                // no-default-block wording when the data has no default text block; the text
                // itself is left unchanged.
                String textChar = text.replace("\n", "");
                int glyphCount = TextPictureLayout.countGlyphs(textChar);
                int totalMaxCount = data.getTotalMaxCount();
                if (glyphCount > data.getTotalMaxCount()) {
                    if (data.getTextDefaultBlock() == null) {
                        showHostToast(R.string.meitu_text_pic_edit_tip_max_char_count_no_default, totalMaxCount);
                    } else {
                        showHostToast(R.string.meitu_text_pic_edit_tip_max_char_count, totalMaxCount);
                    }
                }
            }
        }
    }

    @Override
    public void onBackgroundSelected(TextBackground item) {
        // The background path follows the current ratio: the square path for 1:1, the rectangular
        // path for 9:16.
        textLayout.updateBackground(getRatio(),
                getRatio() == TextPicRatio.RATIO_1_1 ? item.getBackgroundSquarePath() : item.getBackgroundRectPath());
        presenter.onBackgroundSelected(item);
    }

    @Override
    public void onFontsLoaded(@NonNull List<TextPicFont> fonts) {
        // Dropped while fontAdapter is null, before the font panel is built; otherwise shown on
        // the UI thread, and dropped there too if the activity is unavailable.
        if (fontAdapter != null) { runOnUiThread(() -> showFonts(fonts)); }
    }

    @Override
    public boolean canExit(TextPicData data) {
        // Clears the path of the passed data in place, so the saved image path never affects the
        // comparison; returns true when the data differs from the default data. Null data gives
        // true, since equals(null) is false by the Object contract.
        if (data != null) { data.setPath(null); }
        return !buildDefaultData().equals(data);
    }

    @Override
    public String getText() {
        // Returns the user's text only when it differs from the selected template's default text;
        // returns null when there is no host, the template is not a TextPicTemplate, or the text
        // is unchanged.
        TextBaseTemplate template = (host == null) ? null : host.getSelectedTemplate();
        if (template instanceof TextPicTemplate) {
            String text = ((TextPicTemplate) template).getDefaultText();
            String textUser = textLayout.getText();
            if (Objects.equals(textUser, text)) { return null; }
            return textUser;
        }

        return null;
    }

    @Override
    public void onTemplateApply(TextBaseTemplate item, String overrideText, boolean trackInitialSelect) {
        // Items that are not TextPicTemplate, and templates with no data for the current ratio,
        // leave the layout and presenter untouched.
        if (!(item instanceof TextPicTemplate)) { return; }

        TextPicRatio ratio = getRatio();
        TextPicTemplate template = (TextPicTemplate) item;
        TextPicTemplate.Data baseData = template.getData(ratio);
        if (baseData == null) { return; }

        // A null override falls back to the template's default text; the font path, colour and
        // style always come from the template.
        textLayout.applyData(ratio, baseData,
                overrideText == null ? template.getDefaultText() : overrideText,
                item.getFontPath(),
                template.getTextColor(),
                template.getTextStyle());
        presenter.onTemplateChanged(template, baseData);

        // The tracking call runs only when requested and only for built-in, non-video templates.
        if (trackInitialSelect && (item.isBuiltIn() && !item.isVideo())) {
            trackMaterialEvent("wztp_stenciltry", String.valueOf(item.getId()));
        }

    }

    @Override
    public int saveState(String downloadPathAtt, String progressArg, int statusArg, int totalSize, long stateArg) {
        // Passes a download progress update to the font adapter; any exception is printed and
        // reported as -1 instead of propagating.
        try {
            return fontAdapter.updateDownloadState(fontPanel.fontList, downloadPathAtt, progressArg, statusArg, totalSize, stateArg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public void onColorSelected(TextPicColor item) {
        // The layout gets the colour at once and the presenter records the chosen item.
        textLayout.setTextColor(item.getColor());
        presenter.setTextColor(item);
    }

    @Override
    public void postTask(Runnable runnable, Runnable action) {
        // The host decides which of the two runnables runs after its network check.
        host.checkNetworkThenRun(runnable, action);
    }

    @Override
    public void onFontSelected(TextPicFont item) {
        textLayout.applyFont(item);
        presenter.setCurrentFont(item);
    }

    /**
     * Fixed bundle of the presenter's current template, background, font and template path, read
     * by buildDefaultData.
     */
    static class TemplateSnapshot {
        final TextPicTemplate template;
        final TextBackground background;
        final TextPicFont font;
        final String path;

        TemplateSnapshot(TextPicTemplate template, TextBackground background, TextPicFont font, String path) {
            this.template = template;
            this.background = background;
            this.font = font;
            this.path = path;
        }
    }

    /**
     * Built from the presenter's snapshot with no save path, but still with the layout's current
     * text, scale and position; canExit compares against this.
     */
    public TextPicData buildDefaultData() {
        TemplateSnapshot snap = presenter.createSnapshot();
        return buildData(null, snap.template, snap.background, snap.font, snap.path);
    }

    public TextPicData buildData(String saveImagePath, TextPicTemplate template, TextBackground background, TextPicFont font, String templatePath) {
        // Missing parts become 0 ids and null names. The template path becomes null when the
        // layout has a colour override, and the background path is always the rectangular one,
        // whatever the ratio.
        long templateId = template == null ? 0 : template.getId();
        String template_text = templatePath == null || textLayout.hasColorOverride() ? null : templatePath;
        long font_id = font == null ? 0 : font.getFontEntity().getFontId();
        String font_name = font == null ? null : font.getFontEntity().getFontName();
        long background_id = background == null ? 0 : background.getId();
        String background_path = background == null ? null : background.getBackgroundRectPath();
        return new TextPicData(textLayout.getText(), saveImagePath, textLayout.getTextScale(),
                textLayout.getTextPosition(), getRatio().toString(),
                templateId, template_text, font_id, background_id, background_path, font_name
        );
    }

    @Override
    public boolean hasColorOverride() {
        return textLayout.hasColorOverride();
    }

    @Override
    public void onImageResult(Fragment caller, Uri data, int code) {
        // The current ratio is passed so the crop matches the canvas shape; only the calling
        // fragment is given, no activity.
        TextCropBgActivity.launch(null, caller, getRatio(), data, code);
    }

    @Override
    public void updateTextHint(String value) {
        // May be called off the UI thread; the hint is applied on it, or dropped if the activity
        // is unavailable.
        runOnUiThread(() -> applyTextHint(value));
    }

    @Override
    public void setPanelOpen(boolean open) {
        // true dismisses the font panel and false expands it.
        if (open) {
            fontPanel.dismiss();
        } else {
            fontPanel.expand();
        }
    }

    @Override
    public void setText(String content) {
        // The content goes to the presenter as a custom background pick; the layout text is not
        // set here.
        presenter.onCustomBackgroundPicked(content);
    }

    @Override
    public void showToast(@StringRes int res) {
        host.showToastRes(res);
    }

    @Override
    public void hideKeyboard() {
        host.onDataChanged();
    }

    @Override
    public void applyBackground(TextBackground item) {
        presenter.setBackground(item);
    }

    @Override
    public void applyTemplate(TextPicRatio ratio, String text, String path, String templatePath, String overrideTemplatePath, String templateName, int marginTop, boolean marginBottom, int count, float id, int[] top, DecorationSource left, TextPicTemplate.DefaultTextBlock right, List<TextPicTemplate.TextBlock> scaleValue, List<TextPicTemplate.TimeBlock> bottom, boolean name) {
        setRatio(ratio, false);
        textLayout.applyTemplate(ratio, text, path, templatePath, overrideTemplatePath, templateName, marginTop, marginBottom, count, id, top, left, right,
                scaleValue, bottom, name
        );
    }

    @Override
    public void onSaveComplete(boolean save, Bitmap bitmap, String path, TextPicTemplate template,
                               String templatePath, TextPicFont font, TextBackground background,
                               TextPicData data, String topic) {
        // Save results may arrive off the UI thread, so finishing is posted to it.
        runOnUiThread(() ->
                finishWithResult(data, path, template, background, font,
                        templatePath, save, topic));
    }

    /**
     * Drops the action with no error when the activity is missing or unavailable, so posted work
     * may never run once the screen closes.
     */
    public void runOnUiThread(Runnable action) {
        Activity activity = getActivity();
        if (ActivityUtils.isActivityUnavailable(activity)) { return; }

        activity.runOnUiThread(action);
    }

    @Override
    public TextPicFont selectFont(String path, String mappingFontName, boolean preselect) {
        // Returns null and leaves the selection untouched when the fragment is detached or its
        // activity is unavailable.
        if (isDetached() || ActivityUtils.isActivityUnavailable(getActivity())) { return null; }

        TextPicFont selected = null;
        int selectedIndex = -1;

        List<TextPicFont> list = fontAdapter.getFonts();
        // An empty path means a match by name: the SystemFont entry matches when no mapping name
        // is given, otherwise the entry named mappingFontName. With a path, online fonts with a
        // URL go through ensureFontInstalled, which may also mark them downloaded, and the rest
        // compare font paths; the first match wins.
        boolean isMappingFont = TextUtils.isEmpty(path);
        for (int i = 0; i < list.size(); i++) {
            TextPicFont item = list.get(i);

            boolean match;
            if (isMappingFont) {
                match = (Objects.equals(item.getFontName(), "SystemFont") &&
                        TextUtils.isEmpty(mappingFontName)) ||
                        Objects.equals(item.getFontName(), mappingFontName);
            } else {
                if (item.getFontEntity().isOnline() && !TextUtils.isEmpty(item.getUrl())) {
                    match = ensureFontInstalled(path, item);
                } else {
                    match = Objects.equals(path, item.getFontPath());
                }
            }

            if (match) {
                selected = item;
                selectedIndex = i;
                break;
            }
        }

        // The index, or -1 when nothing matched, is published to the font status LiveData;
        // setValue must be called on the main thread.
        ViewModelProviders.of(this).get(FontListRepository.class)
                .getStatusLiveData().setValue(selectedIndex);

        // Scrolls only when asked to, and only for an index inside the adapter's range.
        if (preselect && selectedIndex >= 0 && selectedIndex < fontAdapter.getItemCount()) {
            fontPanel.fontList.scrollToPosition(selectedIndex);
        }
        return selected;
    }

    @Override
    public boolean onBackPressed() {
        // Returns false when no host is attached; otherwise the host decides.
        return host != null && host.onExitConfirm();
    }

    @Override
    public void closeEditor() {
        if (host != null) {
            host.updateLoadingAsync(false, true, 0);
        }
    }

    @Override
    public void attachHost(TextDesignView textPictureDesignActivity) {
        this.host = textPictureDesignActivity;
    }

    @Override
    public void openEditor(View v, Parcelable data, String savePath) {
        // The data must be a TextPicData for the cast; the layout snapshot, text, data and save
        // path go to the presenter, then one share-publish click is reported.
        presenter.saveImage(textLayout.createSnapshot(), textLayout.getText(),
                (TextPicData) data, savePath);
        FeedEventReporter.reportSharePublishClickCount(1);
    }

    @Override
    public void refresh() {
        presenter.resetFontState();
    }

    @Override
    public LifecycleOwner getLifecycleOwner() { return this; }

    @Override
    public void hideHostPanel() {
        host.cancelLoading();
    }

    @Override
    public void confirmItem(TextDesignItem item, TextBackground background, Object data, boolean[] check, boolean relateTo) {
        if (item.getPicture() == null) { return; }
        // Items without a picture are ignored; the data must be a TextPicData for the cast.
        presenter.applyData(item.getPicture(), background, (TextPicData) data, check, relateTo);
    }

    public void showHostToast(@StringRes int matrix, Object... times) {
        host.showToastFormatted(matrix, times);
    }

    @Override
    public boolean checkNetwork() {
        FragmentActivity activity = getActivity();
        if (ActivityUtils.isActivityUnavailable(activity)) { return false; }

        // Returns true only when the network is unavailable, after showing a toast; returns false
        // when the network is up or the activity is unavailable.
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            showToast(R.string.material_center_feedback_error_network);
            return true;
        }
        return false;
    }

    /**
     * Bottom panel with the colour and font lists; as an inner class it reads the fragment's
     * adapters, presenter and host directly.
     */
    class FontPanel extends BasePanel {
        private ImageView hideButton;
        private RecyclerView colorList;
        private RecyclerView fontList;

        private void onHideClick(View v) {
            fontPanel.dismiss();
        }

        private void onColorIndexChanged(Integer index) {
            // A null index from the LiveData becomes -1.
            colorAdapter.findColor(index != null ? index : -1, true);
        }

        private void onColorSelected(TextPicColor item, int position) {
            // A pick in the colour list goes to the presenter as a preview rather than straight to
            // the layout.
            presenter.previewColor(item);
        }

        private void onFontSelected(View v, TextPicFont item, int position) {
            presenter.onFontSelected(position, item);
        }

        @Override
        public void show() {
            // After showing, scrolls each list to its current selection; a negative index means
            // nothing is selected, and that list is left where it is.
            super.show();
            int index = colorAdapter.getSelectedIndex();
            if (index >= 0) { colorList.scrollToPosition(index); }
            index = fontAdapter.getSelectedPosition();
            if (index >= 0) { fontList.scrollToPosition(index); }
        }

        private FontPanel(@NonNull Context context) {
            super(context, R.layout.meitu_text_pic_font_panel_layout);

            hideButton = panelView.findViewById(R.id.meitu_text_pic_design_font_hide_iv);
            colorList = panelView.findViewById(R.id.meitu_text_pic_design_text_color_rv);
            fontList = panelView.findViewById(R.id.meitu_text_pic_design_text_font_rv);
            // Item animators are removed on both lists.
            colorList.setItemAnimator(null);
            fontList.setItemAnimator(null);

            // The blur is set up only when the layout has a blur view and the activity and its
            // window are available; it blurs the window's decor view over a black frame-clear
            // drawable.
            BlurView blur = panelView.findViewById(R.id.meitu_text_pic_font_panel_blur_v);
            if (blur != null) {
                Activity activity = getActivity();
                if (!ActivityUtils.isActivityUnavailable(activity)) {
                    Window window = activity.getWindow();
                    if (window != null) {
                        View decorView = window.getDecorView();
                        blur.setupWith((ViewGroup) decorView)
                                .setFrameClearDrawable(new ColorDrawable(Color.BLACK))
                                .setBlurAlgorithm(TextPicDesignFragment.this.host.getBlurTarget())
                                .e(false);
                    }
                }
            }

            hideButton.setOnClickListener(this::onHideClick);

            colorList.setLayoutManager(new MTLinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
            // 10dp and 2dp of spacing, converted to pixels, for the colour row; the font row below
            // uses 8dp and 0dp.
            colorList.addItemDecoration(new ItemSpacingDecoration(TextPicDesignFragment.this.dpToPx(10), TextPicDesignFragment.this.dpToPx(2)));
            colorAdapter = new ColorList<>(colorList, new TextColorListener(this));
            List<TextPicColor> colors = new ArrayList();
            // Each of the list's default colours is wrapped in a TextPicColor before the list gets
            // them as its items.
            for (AbsColorBean color : colorAdapter.getDefaultColors()) {
                colors.add(new TextPicColor(color.color));
            }

            colorAdapter.setColors(colors);
            // The observer is tied to the fragment's view lifecycle, so it ends with this panel's view.
            ViewModelProviders.of(TextPicDesignFragment.this).get(IntValueViewModel.class)
                    .getValueLiveData()
                    .observe(TextPicDesignFragment.this.getViewLifecycleOwner(), this::onColorIndexChanged);

            fontList.setLayoutManager(new MTLinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
            fontList.addItemDecoration(new ItemSpacingDecoration(TextPicDesignFragment.this.dpToPx(8), TextPicDesignFragment.this.dpToPx(0)));
            // The adapter receives the fragment's fonts list and reports clicks to onFontSelected,
            // which passes position and font on to the presenter.
            fontAdapter = new TextPicFontAdapter(TextPicDesignFragment.this, fonts, this::onFontSelected);
            fontList.setAdapter(fontAdapter);

        }

        // Entry point for TextColorListener, which cannot reach the private handler directly.
        public static void selectColor(FontPanel panel, TextPicColor color, int position) {
            panel.onColorSelected(color, position);
        }
    }
}
