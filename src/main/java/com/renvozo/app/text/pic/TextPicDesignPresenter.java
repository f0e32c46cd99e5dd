/*
 * Holds the current text-picture design state (template, background, font, text color and aspect
 * ratio) and turns view events into calls back on TextPicFragmentView. applyData pushes saved
 * TextPicData onto the view. When the required font must still download, applyData clears slot 2
 * of readyFlags and waits; the download event marks the slot ready and runs applyData again. Fonts
 * come from FontListRepository LiveData, and download progress and edited text arrive as EventBus
 * events, both tied to the host lifecycle. Saves run on the background executor into a shared
 * directory that clearUselessImage empties.
 */
package com.renvozo.app.text.pic;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.renvozo.app.meitucamera.R;
import com.renvozo.bean.text.TextBackground;
import com.renvozo.bean.text.TextBaseTemplate;
import com.renvozo.bean.textpic.TextPicColor;
import com.renvozo.bean.textpic.TextPicData;
import com.renvozo.bean.textpic.TextPicFont;
import com.renvozo.bean.textpic.TextPicRatio;
import com.renvozo.bean.textpic.TextPicTemplate;
import com.renvozo.bean.textpic.base.TextRectInfo;
import com.renvozo.event.MessageEvent;
import com.renvozo.library.analytics.sdk.observer.param.EventParam;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.DownloadEntity;
import com.renvozo.meitupic.meltenor.core.fonts.entity.FontEntity;
import com.renvozo.meitupic.meltenor.data.Resource;
import com.renvozo.meitupic.routingannotation.ExportedMethod;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Future;

import org.greenrobot.eventbus.ThreadMode;

import app.async.BackgroundExecutor;
import download2.DownloadTaskManager;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import app.font.FontListRepository;
import ri.TimeUtils;
import ui.BitmapUtils;

/**
 * 文字动画Presenter
 */

public class TextPicDesignPresenter implements TextPicActivityView, LifecycleObserver {
    /**
     * Shared by every instance and by the static clearSaveDir.
     */
    private static final String SAVE_DIR = TextRectInfo.DOWNLOAD_DIR + "save/";

    private final TextPicFragmentView view;
    private final FontListRepository viewModel;

    private TextPicTemplate template;
    private TextBackground background;
    private TextPicFont currentFont;
    private TextPicRatio ratio;
    private String textColorHex;
    private long fontId;

    /**
     * Readiness flags supplied by applyData, where null counts as ready. Index 2 tracks whether
     * the chosen font is available.
     */
    private boolean[] readyFlags;
    private TextPicData textPicData;
    private List<TextPicFont> fontList;
    /**
     * Position of the selected font in fontList, or -1 when none is chosen; download events only
     * act on the font at this index.
     */
    private int fontIndex = -1;
    private boolean sameEffect;

    private Future saveTask;
    static{
        // Created once when the class loads, so saveAndReport can write into the directory without
        // checking for it.
        File file = new File(SAVE_DIR);
        if(!file.exists()){
            file.mkdirs();
        }
    }

    TextPicDesignPresenter(TextPicFragmentView view, FontListRepository viewModel) {
        this.view = view;
        ratio = view.getRatio();
        this.viewModel = viewModel;
        // Registering here lets ON_CREATE and ON_DESTROY drive EventBus and font list setup;
        // androidx replays ON_CREATE if the owner is already created.
        view.getLifecycleOwner().getLifecycle().addObserver(this);
    }

    @Override
    public void onTemplateClicked(TextBaseTemplate template) {
        if (!template.isVideo()) {
            trackEvent("wztp_stenciltry", String.valueOf(template.getId()));
        }
    }

    @Override
    public void onTemplateChanged(TextPicTemplate template, TextPicTemplate.Data itemData) {
        this.template = template;

        String bgPath = itemData.getBackgroundPath();
        // Keeps the background only if its square or rect path matches the new template's
        // background path. Appending "" turns null into "null", so two null paths compare equal
        // and the background stays.
        if (background != null && !(background.getBackgroundSquarePath() + "").equals(bgPath + "") &&
                !(background.getBackgroundRectPath() + "").equals(bgPath + "")) {
            background = null;
        }

        // Any custom text color is dropped so the new template's own color applies.
        textColorHex = null;
        long localFontId = currentFont != null ? currentFont.getId() : 0;

        TextPicFont templateFont = view.selectFont(template.getFontPath(), null, false);
        if (templateFont != null) {
            trackEvent("wztp_fonttry", String.valueOf(templateFont.getId()));
        }

        // Font state is cleared unless the template's font is the font already chosen. For
        // example, a current font id of 12 and a template font id of 12 keeps it, while a null
        // templateFont resets it.
        if (templateFont == null || templateFont.getId() != localFontId) {
            resetFontState();
        }
    }

    @Override
    public void saveImage(Bitmap bitmap, String desc, TextPicData textPicData, String tid) {
        if (bitmap == null) {
            view.showToast(R.string.save_failed);
            return;
        }
        // The Future is kept so onDestroy can cancel an unfinished save.
        saveTask = BackgroundExecutor.getExecutor().submit(() -> saveAndReport(bitmap, textPicData, tid));
    }

    /**
     * 保存图片，并统计埋点
     *
     * @param bitmap      保存的位图
     * @param textPicData 图片的配置数据
     */
    private void saveAndReport(Bitmap bitmap, TextPicData textPicData, String kpiTid) {
        // Runs on the executor thread, so onSaveComplete is called from there, not from the UI
        // thread. The first argument tells the view whether this save had TextPicData.
        String fileName = "MTXX_" + TimeUtils.formatTimestamp(System.currentTimeMillis()) + ".png";
        String savePath = SAVE_DIR + fileName;

        BitmapUtils.saveBitmap(bitmap, savePath, Bitmap.CompressFormat.PNG);

        view.onSaveComplete(textPicData != null,
                bitmap, savePath,
                template,
                textColorHex,
                currentFont,
                background,
                textPicData,
                kpiTid);

        // Tracking reads the fields when the save finishes, so changes made while the save was
        // running show up in the tracked values.
        trackApply();
    }

    @Override
    public void onCustomBackgroundPicked(String blurPath) {
        trackEvent("wztp_backgroundtry", "custom");
    }

    @Override
    public void setBackground(TextBackground background) {
        this.background = background;
    }

    @Override
    public TextPicDesignFragment.TemplateSnapshot createSnapshot() {
        return new TextPicDesignFragment.TemplateSnapshot(template, background, currentFont, textColorHex);
    }

    @Override
    public void startEditText(Activity activity, String message, int tipRes, boolean checkNetwork) {
        TextPicEditTextActivity.start(activity, message, tipRes, checkNetwork);
    }

    @Override
    public void applyData(TextPicTemplate tpTemplate, TextBackground tpTextBackground,
                  TextPicData textPicData, boolean[] readyFlag, boolean sameEffectMode) {
        this.template = tpTemplate;
        this.background = tpTextBackground;
        this.textPicData = textPicData;
        this.readyFlags = readyFlag;
        this.sameEffect = sameEffectMode;

        // The saved ratio replaces the current one before template data is looked up for it below.
        ratio = textPicData.getRatio();
        view.setRatio(ratio, false);
        int textColor;
        String textColorStr = textPicData.getTextColor();
        // A parseable saved color wins and is remembered in textColorHex; an empty or invalid one
        // falls back to the template color. For example, "#FF0000" is used, while "red1" throws
        // and the template color applies.
        if (!TextUtils.isEmpty(textColorStr)) {
            try {
                textColor = Color.parseColor(textColorStr);
                textColorHex = textColorStr;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                textColor = tpTemplate.getTextColor();
            }
        } else {
            textColor = tpTemplate.getTextColor();
        }

        String fontPath;
        String fontName;

        long id = textPicData.getFontId();
        TextPicFont localFont = findFontById(id);

        // In same-effect mode, a font id that matches no loaded font only shows a toast; the
        // template font is then used.
        if (id != 0 && localFont == null && sameEffectMode) {
            // 指定使用指定字体，但是已经不在使用字体里面了。
            view.showToast(R.string.meitu_text_design_apply_same_template_fail);
        }
        // The template's own font is used when the saved font is unknown, or when it matches the
        // template's font URL and name; in that case fontName stays null.
        if (localFont == null || (Objects.equals(localFont.getUrl(), template.getFontUrl()) &&
                Objects.equals(localFont.getFontName(), template.getFontName()))) {
            //模板自带字体
            fontPath = tpTemplate.getFontPath();
            fontName = null;
        } else {
            //指定字体
            fontPath = localFont.getFontPath();
            fontName = localFont.getFontName();
            // An undownloaded font starts downloading through onFontSelected, and slot 2 is then
            // cleared so isAllReady fails and the template is not applied yet. The
            // download-complete event sets the slot and calls applyData again.
            if (!localFont.isDownloaded()) {
                //未下载字体
                onFontSelected(fontList.indexOf(localFont), localFont);
                readyFlag[2] = false;
            }
            currentFont = localFont;
            this.fontId = currentFont.getId();
            fontIndex = fontList.indexOf(localFont);
        }

        view.selectFont(fontPath, fontName, true);

        // Once every flag is set, the editor closes and the template data for the saved ratio is
        // applied; if the template has no data for that ratio, nothing is applied.
        if (isAllReady()) {
            view.hideKeyboard();
            // the loading (the same effect's) ends once its data is applied
            view.closeEditor();

            TextPicTemplate.Data data = tpTemplate.getData(textPicData.getRatio());
            if (data != null) {
                // A chosen background overrides the template background for this ratio.
                String backgroundPath = tpTextBackground == null
                        ? data.getBackgroundPath() : tpTextBackground.getBackgroundPath(textPicData.getRatio());
                view.applyTemplate(ratio,
                        textPicData.getText(),
                        backgroundPath,
                        data.getForegroundPath(),
                        fontPath,
                        fontName,
                        textColor,
                        TextUtils.isEmpty(textPicData.getTextColor()),
                        tpTemplate.getTextStyle(),
                        textPicData.getTextScale(),
                        textPicData.getTextPosition(),
                        data,
                        data.getTextDefaultBlock(),
                        data.getTextBlocks(),
                        data.getTimeBlocks(),
                        true);
            }
        }
    }

    @Override
    public void onExit() {
        view.closeEditor();
    }

    @Override
    public void changeRatio(TextPicRatio ratio) {
        this.ratio = ratio;

        // The new ratio is kept even without a template, so trackApply and later calls see it.
        if (template == null) return;

        TextPicTemplate.Data data = template.getData(ratio);
        if (data == null) return;

        String backgroundPath = background != null ? background.getBackgroundPath(this.ratio) : data.getBackgroundPath();

        // Reuses the stored color and font, so switching the ratio keeps the user's choices; the
        // text is passed as null and the scale is reset to 1.0.
        int color = textColorHex != null ? Color.parseColor(textColorHex) : template.getTextColor();
        String fontPath = currentFont != null ? currentFont.getFontPath() : template.getFontPath();
        String fontName = currentFont != null ? currentFont.getFontName() : null;

        view.applyTemplate(this.ratio,
                null,
                backgroundPath,
                data.getForegroundPath(),
                fontPath,
                fontName,
                color,
                view.hasColorOverride(),
                template.getTextStyle(),
                1.0f,
                null,
                data,
                data.getTextDefaultBlock(),
                data.getTextBlocks(),
                data.getTimeBlocks(),
                false);
    }

    @Override
    public void onFontSelected(int index, TextPicFont font) {
        fontIndex = index;
        fontId = font.getId();

        // A downloaded font is applied at once, and a font already downloading waits for its
        // progress event. Otherwise, unless view.checkNetwork returns true, postTask gets the
        // download plus a follow-up that hides the host panel while data is not all ready.
        if (font.isDownloaded()) {
            onFontDownloaded(index, font);
        } else if (!font.isDownloading()) {
            if (view.checkNetwork()) return;

            view.postTask(() -> downloadFontEntity(font),
                    () -> notifyIfNotReady());
        }

        trackEvent("wztp_fonttry", String.valueOf(fontId));
    }

    @Override
    public void onBackgroundSelected(TextBackground background) {
        this.background = background;
        if (!background.isCustomBackground()) {
            trackEvent("wztp_backgroundtry", String.valueOf(background.getId()));
        }
    }

    @Override
    public void setCurrentFont(TextPicFont font) {
        currentFont = font;
    }

    @Override
    public void previewColor(TextPicColor textPicColor) {
        view.onColorSelected(textPicColor);
    }

    @Override
    public void setTextColor(TextPicColor textPicColor) {
        textColorHex = textPicColor == null ? null : "#" + textPicColor.getColorHex();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    void onCreate() {
        EventBus.getDefault().register(this);
        observeFontList();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    void onDestroy() {
        EventBus.getDefault().unregister(this);
        if (saveTask != null && !saveTask.isDone()) {
            // cancel(true) interrupts a save that is still running; a finished save is left alone.
            saveTask.cancel(true);
        }
    }

    private TextPicFont findFontById(long id) {
        if (fontList != null) {
            for (TextPicFont f : fontList) {
                if (f.getId() == id) {
                    return f;
                }
            }
        }
        return null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadFontProgressChange(DownloadEntity downloadEntity) {
        // Only font downloads are handled here. saveState returns the font's position in the view,
        // and a negative position skips everything below.
        if (!(downloadEntity instanceof FontEntity)) return;

        FontEntity entity = (FontEntity) downloadEntity;
        int position = view.saveState(
                entity.getUrl(),
                entity.getFontPath(),
                entity.getDownloadProgress(),
                entity.getDownloadStatus(),
                entity.getDownloadedTime());

        if (position >= 0) {
            // Statuses 3 and 0 show the failure toast for any listed font. Status 2 only matters
            // for the font at fontIndex, which is then applied through onFontDownloaded.
            if (downloadEntity.getDownloadStatus() == 3 || downloadEntity.getDownloadStatus() == 0) {
                view.showToast(R.string.material_download_failed);
            } else if (fontList != null
                    && position < fontList.size()
                    && position == fontIndex) {
                if (downloadEntity.getDownloadStatus() == 2) {
                    onFontDownloaded(fontIndex, fontList.get(position));
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEditTextComplete(MessageEvent event) {
        view.updateTextHint(event.message);
    }

    @Override
    public void resetFontState() {
        // Resetting to -1 and 0 makes later download events ignore the previous font, and tracking
        // then reports font 0.
        currentFont = null;
        fontIndex = -1;
        fontId = 0;
    }

    private static void downloadFontEntity(TextPicFont font) {
        FontEntity fontEntity = font.getFontEntity();
        DownloadTaskManager.getInstance().add(fontEntity);
    }

    private void notifyIfNotReady() {
        if (!isAllReady()) {
            view.hideHostPanel();
        }
    }

    private void onFontListLoaded(Resource resource) {
        if (resource != null && resource.status == Resource.Status.SUCCESS && resource.data != null) {
            // Only a successful, non-null result replaces fontList. After the view gets the list,
            // the font from textPicData (or else the template font) is selected again, because
            // applyData may have run before the list existed and found no font.
            fontList = TextPicFont.wrapList((List) resource.data);
            view.onFontsLoaded(fontList);
            applyFontFromData();
        }
    }

    private void observeFontList() {
        viewModel.getFontsLiveData().observe(view.getLifecycleOwner(), this::onFontListLoaded);
        viewModel.loadFonts();
    }

    private void onFontDownloaded(int position, TextPicFont font) {
        if (isAllReady()) {
            view.onFontSelected(font);
            // LiveData.setValue must run on the main thread; on the EventBus path, ThreadMode.MAIN
            // ensures that.
            viewModel.getStatusLiveData().setValue(position);
        } else {
            // While data is still pending, the download only marks the font slot ready and retries
            // applyData, which applies once every flag is true.
            readyFlags[2] = true;
            applyIfReady();
        }
    }

    private boolean isAllReady() {
        if (readyFlags == null) {
            return true;
        }

        // For example, {true, true, false} returns false, while null or all true returns true.
        for (boolean b : readyFlags) {
            if (!b) {
                return false;
            }
        }
        return true;
    }

    /**
     * 埋点
     *
     * @param eventName 事件名称
     * @param materialId 素材ID
     */
    private void trackEvent(String eventName, String materialId) {
        List<EventParam.Param> params = new ArrayList<>(1);
        params.add(new EventParam.Param("素材ID", materialId));
    }

    private void trackApply() {
        if (background != null) {
            if (background.isCustomBackground()) {
                trackEvent("wztp_backgroundapply", "custom");
            } else {
                trackEvent("wztp_backgroundapply", String.valueOf(background.getId()));
            }
        } else {
            trackEvent("wztp_backgroundapply", "0");
        }

        if (template != null) {
            trackEvent("wztp_stencilapply", String.valueOf(template.getId()));
        } else {
            trackEvent("wztp_stencilapply", "0");
        }

        trackEvent("wztp_fontapply", String.valueOf(fontId));

        int rationType = 0;
        // Ratio type 0 means 1:1, and any other ratio gives 1.
        if (ratio != TextPicRatio.RATIO_1_1) {
            rationType = 1;
        }
        List<EventParam.Param> event = new ArrayList<>(1);
        event.add(new EventParam.Param("类型", String.valueOf(rationType)));
    }

    /**
     * 清空图片保存目录
     */
    @ExportedMethod
    public static void clearUselessImage() {
        // Deletion runs on the executor so callers are not blocked by file I/O.
        BackgroundExecutor.getExecutor().submit(TextPicDesignPresenter::clearSaveDir);
    }

    private void applyFontFromData() {
        TextPicFont fontFromData = null;
        if (textPicData != null) {
            fontFromData = findFontById(textPicData.getFontId());
        }
        if (fontFromData != null) {
            TextPicFont font = view.selectFont(fontFromData.getFontPath(), fontFromData.getFontName(), true);
            if (font != null) {
                view.onFontSelected(font);
            }
        } else if (template != null) {
            view.selectFont(template.getFontPath(), null, false);
        }
    }

    private void applyIfReady() {
        if (isAllReady()) {
            applyData(template, background, textPicData, readyFlags, sameEffect);
        }
    }

    private static void clearSaveDir() {
        File dir = new File(SAVE_DIR);
        if (!dir.exists()) {
            return;
        }
        // listFiles returns null if the path is not a readable directory. File.delete only removes
        // empty subdirectories, so non-empty ones remain.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            f.delete();
        }
    }
}
