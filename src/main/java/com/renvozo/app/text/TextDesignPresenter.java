/*
 * Runs the text design screen: it loads the template and background lists, applies the starting
 * state, and manages downloading and applying whichever template or background the user selects.
 * `loadData` fires two feed requests at once, and `onResponseSuccess` goes on only after both
 * lists have arrived. It then rebuilds the lists on the UI thread and calls `applyInitData`,
 * either straight away or after fetching the same-effect data. That step restores re-edit or
 * same-effect data, or falls back to the default template. A selection stores a pending id and
 * starts any needed downloads, whose LiveData updates apply the item only if it is still the
 * pending one. The `downloadStates` array holds back the final `onItemConfirmed` call until every
 * required asset is ready.
 */
package com.renvozo.app.text;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.text.TextUtils;
import android.view.View;
import android.webkit.URLUtil;

import androidx.annotation.MainThread;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.renvozo.album2.picker.PickerMaterialAPI;
import com.renvozo.app.meitucamera.R;
import com.renvozo.app.text.pic.TextPicDesignFragment;
import com.renvozo.app.text.pic.bean.TextPicSameEffectBean;
import com.renvozo.app.text.pic.bean.TextVideoSameEffectBean;
import com.renvozo.bean.text.TextBackground;
import com.renvozo.bean.text.TextBaseTemplate;
import com.renvozo.bean.text.TextDesignItem;
import com.renvozo.bean.textpic.TextPicData;
import com.renvozo.bean.textpic.TextPicRatio;
import com.renvozo.bean.textpic.TextPicTemplate;
import com.renvozo.bean.textpic.base.TextRectInfo;
import com.renvozo.grace.http.HttpRequest2;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.meitupic.meltenor.core.fonts.entity.FontEntity;
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean;
import com.renvozo.mtcommunity.common.network.api.impl.BaseApi;
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback;
import com.renvozo.pug.core.PugLog;

import blur.BlurHelper;
import app.async.BackgroundExecutor;
import app.font.FontUtils;
import download.AppDownloader;
import download.DownloadLiveData;
import download.DownloadStatus;
import app.network.ApiUrls;
import viewmodel.TextDesignViewModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Future;

import util.FileUtils;
import prefs.PrefsHelper;

/**
 * Registers itself as a lifecycle observer in the constructor, so `onResume` runs on the view's
 * lifecycle owner and can cancel an unfinished blur task.
 */
public class TextDesignPresenter implements TextDesignController, LifecycleObserver {

    /**
     * True when re-edit data was supplied or the caller asked for pictures only; in that case
     * `initTemplates` drops video-only items.
     */
    private final boolean onlyPicture;

    private final String initText;
    private final boolean forVideo;
    private final String sameEffectFeedId;
    private final String sameEffectMediaId;

    private final TextDesignView view;
    private final TextDesignViewModel viewModel;

    private List<TextBackground> backgrounds;
    private List<TextDesignItem> templates;
    /**
     * Starts null, which `isReady` treats as ready. `applyInitData` replaces it with all-true
     * slots, then clears slot 0 for a template download and slot 1 for a background download. The
     * third slot, which exists only in the re-edit path, is never cleared here.
     */
    private volatile boolean[] downloadStates;

    @Nullable
    private TextPicData reeditData;
    @Nullable
    private TextVideoSameEffectBean videoSameEffect;
    @Nullable
    private TextBackground selectedBackground;
    @Nullable
    private TextDesignItem selectedTemplate;

    /**
     * Both pending ids use -1 for nothing pending. A finished download applies its item only when
     * its id still equals the pending id, so an earlier download finishing late does not override
     * a newer selection.
     */
    private long pendingTemplateId = -1;
    private long pendingBackgroundId = -1;
    @Nullable
    private Future blurTask;
    /**
     * Set by `cancelLoading` in same-effect mode; the same-effect callbacks check it and drop
     * responses that arrive after loading was cancelled.
     */
    private volatile boolean sameEffectDone;
    /**
     * Set by `applyDefaultTemplate`; `applyInitData` returns at once afterwards, so a late
     * same-effect response cannot overwrite the fallback shown after a load error.
     */
    private volatile boolean defaultApplied;


    TextDesignPresenter(TextDesignView view,
                        boolean isForVideo,
                        String initText,
                        String sameEffectFeedId,
                        String sameEffectMediaId,
                        boolean onlyShowPicture,
                        @Nullable TextPicData reeditTextPicData,
                        TextDesignViewModel viewModel) {
        PugLog.recordLevel1("TextDesign", "TextDesignPresenter() called with: view = [" + view + "], isForVideo = [" + isForVideo + "], initText = [" + initText + "], sameEffectFeedId = [" + sameEffectFeedId + "], sameEffectMediaId = [" + sameEffectMediaId + "], onlyShowPicture = [" + onlyShowPicture + "], reeditTextPicData = [" + reeditTextPicData + "], viewModel = [" + viewModel + "]");
        this.view = view;
        this.initText = initText;
        forVideo = isForVideo;
        this.sameEffectFeedId = sameEffectFeedId;
        this.sameEffectMediaId = sameEffectMediaId;
        reeditData = reeditTextPicData;
        // Re-edit data always forces picture-only mode, whatever `onlyShowPicture` says.
        onlyPicture = reeditData != null || onlyShowPicture;
        this.viewModel = viewModel;
        view.getLifecycleOwner()
            .getLifecycle().
            addObserver(this);
    }

    /**
     * Not ready means the initial restore is still waiting for downloads. `downloadStates` is
     * non-null in that branch, because `isReady` returns true on null, so slot 1 is marked done
     * and the whole set is confirmed once the template slot is done too.
     */
    private void applyBackground(TextBackground background) {
        if(isReady()) {
            view.onBackgroundChanged(background);
            viewModel.getSelectedBackgroundId().setValue(background.getId());
        } else {
            downloadStates[1] = true;
            applyTemplateIfReady();
        }
    }

    @MainThread
    private void applyDefaultTemplate() {
        // Raised before the lists are rebuilt so any later `applyInitData` call is ignored.
        defaultApplied = true;
        initTemplates();
        initBackgrounds();
        final String text;
        if(reeditData != null) {
            text = reeditData.getText();
        } else {
            text = initText;
        }
        // Re-edit text wins over the constructor text; the last saved template id picks which
        // template the view applies.
        view.applyDefaultTemplateAsync(text, getLastTemplateId());
    }

    /**
     * 应用重新编辑或同款的初始数据，没有时应用默认模板
     */
    @MainThread
    private void applyInitData() {
        // Takes exactly one of three branches: re-edit data, video same-effect data, or neither,
        // which applies the default template.
        PugLog.recordLevel1("TextDesign", "applyInitData() called");
        if(defaultApplied) {
            return;
        }
        if(reeditData != null) {
            // Starts with every slot true and clears only the slots whose asset still has to
            // download, so assets already on disk never block confirmation.
            downloadStates = new boolean[3];
            Arrays.fill(downloadStates, true);

            TextDesignItem templateWrapper = findTemplate(reeditData.getTemplateId());
            Object data = null;
            //找不到对应模板时回退到内置模板
            if(templateWrapper == null) {
                if(hasSameEffect()) {
                    view.showToastRes(R.string.meitu_off_shelf_material);
                }
                // Falls back to template id 0, the same id `cancelLoading` uses for the built-in
                // template; if even that is absent nothing is restored.
                templateWrapper = findTemplate(0);
                if(templateWrapper == null) {
                    PugLog.recordLevel1("TextDesign", "applyInitData():text: templateWrapper == null");
                    return;
                }
            }
            if(templateWrapper.getPicture() != null) {
                // Template data is looked up per aspect ratio; a template with no data for the
                // stored ratio aborts the restore.
                data = templateWrapper.getPicture().getData(reeditData.getRatio());
            }
            if(data == null) {
                PugLog.recordLevel1("TextDesign", "applyInitData():text: templateData == null");
                return;
            }
            viewModel.getSelectedTemplateId().postValue(templateWrapper.getTemplateId());

            // `selectTemplate` records the pending id and starts the download, and clearing slot 0
            // afterwards makes the download's completion, through `applyTemplate`, trigger the
            // final confirmation.
            if(!templateWrapper.getPicture()
                                          .isDownloaded()) {
                selectTemplate(templateWrapper.getTemplate(), reeditData.getText(), false);
                downloadStates[0] = false;
            }
            // Stored before confirming so `applyTemplateIfReady` can confirm this template later
            // when downloads finish.
            selectedTemplate = templateWrapper;

            long backgroundId = -1;
            final long bgId = reeditData.getBackgroundId();
            TextBackground background = findBackground(bgId);
            // A background counts as unusable when it is not in the list, or when it is custom but
            // the stored file path is empty or the file no longer exists. In that case
            // backgroundId stays -1, and the off-shelf toast appears only for a non-zero id in
            // same-effect mode.
            if(background == null || (background.isCustomBackground() && (TextUtils.isEmpty(reeditData.getCustomBackgroundPath()) || !new File(reeditData.getCustomBackgroundPath()).exists()))) {
                if(bgId != 0 && hasSameEffect()) {
                    view.showToastRes(R.string.meitu_off_shelf_material);
                }
            } else {
                // Custom backgrounds reuse the stored file for both the rect and square paths
                // instead of downloading anything.
                if(background.isCustomBackground()) {
                    //自定义背景使用数据中的路径，不用下载
                    background.setBackgroundRectPath(reeditData.getCustomBackgroundPath());
                    background.setBackgroundSquarePath(reeditData.getCustomBackgroundPath());
                } else if(!background.isDownloaded()) {
                    selectBackground(background);
                    downloadStates[1] = false;
                }
                backgroundId = background.getId();
                viewModel.getSelectedBackgroundId().postValue(backgroundId);
                selectedBackground = background;
            }

            // The confirmation receives `downloadStates`, so when a slot is still false the view
            // knows the set is incomplete; the complete confirmation comes later from
            // `applyTemplateIfReady`.
            view.restoreSelection(templateWrapper.getTemplateId(), backgroundId);
            view.onItemConfirmed(templateWrapper, selectedBackground, reeditData, downloadStates, hasSameEffect());
        } else if(videoSameEffect != null) {
            // Video same-effect data has only a template slot and a background slot.
            downloadStates = new boolean[2];
            Arrays.fill(downloadStates, true);

            TextDesignItem templateWrapper = findTemplate(videoSameEffect.getTemplateId());
            //找不到对应模板时回退到内置模板
            if(templateWrapper == null) {
                if(hasSameEffect()) {
                    view.showToastRes(R.string.meitu_off_shelf_material);
                }
                templateWrapper = findTemplate(0);
                if(templateWrapper == null) {
                    PugLog.recordLevel1("TextDesign", "applyInitData():video: templateWrapper == null");
                    return;
                }
            }
            viewModel.getSelectedTemplateId().postValue(templateWrapper.getTemplateId());

            //模板未下载时先下载
            if((templateWrapper.getVideo() != null && !templateWrapper.getVideo().isDownloaded()) || (templateWrapper.getPicture() != null && !templateWrapper.getPicture().isDownloaded())) {
                selectTemplate(templateWrapper.getTemplate(), videoSameEffect.getContent(), false);
                downloadStates[0] = false;
            }

            selectedTemplate = templateWrapper;

            long backgroundId = -1;
            TextBackground background = null;
            // Only positive background ids are looked up, and custom backgrounds are skipped
            // because video same-effect data carries no file path for them.
            if(videoSameEffect.getBackgroundId() > 0) {
                background = findBackground(videoSameEffect.getBackgroundId());
            }
            if(background != null && !background.isCustomBackground()) {
                if(!background.isDownloaded()) {
                    selectBackground(background);
                    downloadStates[1] = false;
                }
                backgroundId = background.getId();
                viewModel.getSelectedBackgroundId().postValue(backgroundId);
                selectedBackground = background;
            }
            view.restoreSelection(templateWrapper.getTemplateId(), backgroundId);
            view.onItemConfirmed(templateWrapper, selectedBackground, videoSameEffect, downloadStates, hasSameEffect());
        } else {
            // No initial data: the default template is applied with the constructor text, and the
            // loading indicator is hidden.
            PugLog.recordLevel1("TextDesign", "applyInitData(): mView.applyDefaultTemplate()");
            view.applyDefaultTemplateAsync(initText, getLastTemplateId());
            view.updateLoadingAsync(false, true, 0);
        }
    }

    /**
     * Does nothing until every download slot is true; then it confirms the stored selection,
     * passing video same-effect data or re-edit data depending on `forVideo`.
     */
    private void applyTemplateIfReady() {
        if(isReady()) {
            if(forVideo) {
                view.onItemConfirmed(selectedTemplate, selectedBackground, videoSameEffect, downloadStates, hasSameEffect());
            } else {
                view.onItemConfirmed(selectedTemplate, selectedBackground, reeditData, downloadStates, hasSameEffect());
            }
        }
    }

    /**
     * When ready, a template change also resets the selected background id to -1. While a restore
     * is pending it only marks slot 0 done and tries to confirm the whole set.
     */
    private void applyTemplate(TextBaseTemplate template, String text, boolean applyLastFont) {
        if(isReady()) {
            view.onTemplateApplied(template, text, applyLastFont);
            viewModel.getSelectedTemplateId().setValue(template.getId());
            viewModel.getSelectedBackgroundId().setValue(-1L);
        } else {
            downloadStates[0] = true;
            applyTemplateIfReady();
        }
    }

    /**
     * Synchronized because download callbacks and the initial restore both read the array; for
     * example {true, false} gives false, and null gives true.
     */
    private synchronized boolean isReady() {
        if(downloadStates == null) {
            return true;
        }
        for(boolean state : downloadStates) {
            if(!state) {
                return false;
            }
        }

        return true;
    }

    private void downloadBackground(TextBackground background) {
        // Progress 0 marks the start so the view can show the item as downloading.
        background.setProgress(0);
        view.onTextRectChanged(background);

        if(!TextUtils.isEmpty(background.getBackgroundRectUrl())) {
            observeBackgroundDownload(background, background.getBackgroundRectPath(), background.getBackgroundRectUrl());
        }
        // The square image is fetched only when its URL differs from the rect URL, so one shared
        // file is downloaded and counted once.
        if(!TextUtils.isEmpty(background.getBackgroundSquareUrl()) && !TextUtils.equals(background.getBackgroundSquareUrl(), background.getBackgroundRectUrl())) {
            observeBackgroundDownload(background, background.getBackgroundSquarePath(), background.getBackgroundSquareUrl());
        }
    }

    private void observeBackgroundDownload(TextBackground background, String savePath, String webUrl) {
        if(TextUtils.isEmpty(webUrl)) {
            return;
        }
        // Observing with the view's lifecycle owner ties update delivery to that owner's
        // lifecycle.
        AppDownloader.getInstance()
                     .download(webUrl, savePath)
                     .observe(view.getLifecycleOwner(), downloadStatus -> onBackgroundDownloadUpdate(background, webUrl, downloadStatus));
    }


    private void observeTemplateDownload(TextBaseTemplate template, String savePath, String url) {
        if(TextUtils.isEmpty(url)) {
            return;
        }
        AppDownloader.getInstance()
                     .download(url, savePath)
                     .observe(view.getLifecycleOwner(), downloadStatus -> onTemplateDownloadUpdate(template, url, savePath, downloadStatus));

    }

    /**
     * A template whose URLs include a zip package first goes through the view's network check,
     * with `reloadIfIncomplete` as the alternative action; templates without a zip start
     * downloading at once.
     */
    private void downloadTemplate(TextBaseTemplate template) {
        boolean hasZip = false;
        for(TextRectInfo.DownloadInfo downloadInfo : template.getDownloadUrls()) {
            if(downloadInfo.url.endsWith(".zip")) {
                hasZip = true;
                break;
            }
        }
        Runnable run = () -> startTemplateDownload(template);
        if(hasZip) {
            view.checkNetworkThenRun(run, this::reloadIfIncomplete);
        } else {
            run.run();
        }
    }

    /**
     * Linear scan returning the first background with a matching id; null when the list is not
     * loaded yet or nothing matches.
     */
    private TextBackground findBackground(long backgroundId) {
        if(backgrounds != null) {
            for(TextBackground background : backgrounds) {
                if(background.getId() == backgroundId) {
                    return background;
                }
            }
        }
        return null;
    }

    private long getLastTemplateId() {
        // Defaults to 0 when nothing has been saved yet.
        return PrefsHelper.getLong("text_design", "last_template_id", 0L);
    }

    private TextDesignItem findTemplate(long id) {
        if(templates != null) {
            for(TextDesignItem item : templates) {
                if(item.getTemplateId() == id) {
                    return item;
                }
            }
        }

        return null;
    }

    /**
     * Same-effect mode needs both the media id and the feed id to be non-empty.
     */
    private boolean hasSameEffect() {
        return !TextUtils.isEmpty(sameEffectMediaId) && !TextUtils.isEmpty(sameEffectFeedId);
    }

    private void initBackgrounds() {
        PugLog.recordLevel1("TextDesign", "initBackgrounds() called");
        if(backgrounds == null) {
            backgrounds = new ArrayList<>(1);
        }
        // Inserts the custom-background entry at index 0 only when it is not already there, so
        // repeated calls do not stack duplicates.
        if(backgrounds.size() == 0 || !backgrounds.get(0).isCustomBackground()) {
            backgrounds.add(0, new TextBackground(true));

        }
        PugLog.recordLevel1("TextDesign", "mView.updateBackgrounds(), mBackgrounds.size() = " + backgrounds.size());
        view.updateBackgroundsAsync(backgrounds);

        // Each background's download info is reset, then `checkBackgroundCache` attaches observers
        // again for downloads the downloader still tracks.
        for(TextBackground background : backgrounds) {
            background.initDownloadInfo();
            //主动监听下载结果
            checkBackgroundCache(background);
        }
    }

    @MainThread
    private void initTemplates() {
        PugLog.recordLevel1("TextDesign", "initTemplates() called");
        if(templates == null) {
            templates = new ArrayList<>(1);
        } else {
            // After a removal the index steps back by one so the element shifted into that
            // position is checked too; removing at i=2 re-checks the new item at 2.
            for(int i = 0; i < templates.size(); i++) {
                if(templates.get(i).isEmpty()) {
                    templates.remove(i);
                    i--;
                }
            }

            if(onlyPicture) {
                for(int j = 0; j < templates.size(); j++) {
                    if(templates.get(j).isVideoOnly()) {
                        templates.remove(j);
                        j--;
                    }
                }
            }
        }
        // Guarantees a built-in picture template at index 0, which `getTextPicData` relies on for
        // template id 0.
        if(templates.size() == 0 || !templates.get(0).isPictureBuiltIn()) {
            templates.add(0, new TextDesignItem(new TextPicTemplate(true)));
        }
        PugLog.recordLevel1("TextDesign", "mView.updateTemplates(), mTemplates.size() = " + templates.size());
        view.updateTemplateItems(templates);

        // A failure while preparing download info is logged, and the lists that were already
        // pushed to the view stay as they are.
        try {
            for(TextDesignItem item : templates) {
                item.getTemplate()
                    .initDownloadInfo();
                //主动监听下载结果
                checkTemplateCache(item.getTemplate());
            }
        } catch(Exception e) {
            PugLog.recordThrowable("TextDesign", e);
        }
    }

    private void onBackgroundDownloadUpdate(TextBackground background, String webUrl, DownloadStatus downloadStatus) {
        if(downloadStatus == null) {
            return;
        }
        // Status 2 credits the full 100 for this URL. The background is marked downloaded only
        // once its combined progress reports 100, and it is applied only if it is still the
        // pending background.
        if(downloadStatus.getStatus() == 2) {
            background.addTotalDownloadProgress(100, webUrl);

            if(background.getProgress() == 100) {
                background.setDownloaded(true);
                //应用加载成功的素材
                if(pendingBackgroundId == background.getId()) {
                    applyBackground(background);
                }
            }
            view.onTextRectChanged(background);
        } else if(downloadStatus.getStatus() == -1 || downloadStatus.getStatus() == 3) {
            if(downloadStatus.getStatus() == -1) {
                view.showToastRes(R.string.material_download_failed);
            }
            if(!TextUtils.isEmpty(background.getBackgroundRectUrl())) {
                AppDownloader.getInstance()
                             .cancelDownload(background.getBackgroundRectUrl());
            }
            if(!TextUtils.isEmpty(background.getBackgroundSquareUrl())) {
                AppDownloader.getInstance()
                             .cancelDownload(background.getBackgroundSquareUrl());
            }
            //需要重新设置初始值，否则点击不会重新下载
            background.initDownloadInfo();
            background.setProgress(-1);
            view.onTextRectChanged(background);
        } else if(downloadStatus.getStatus() == 4) {
            background.addTotalDownloadProgress(downloadStatus.getProgress(), webUrl);
            view.onTextRectChanged(background);
        }
    }

    /**
     * Runs on the UI thread for every finished URL of a template. The template is marked
     * downloaded, the other templates' download info is reset, and the template is applied with
     * the current text, but only when the combined progress hits 100 and the template is still
     * pending.
     */
    private void onTemplateDownloadDone(TextBaseTemplate template, String url) {
        template.addTotalDownloadProgress(100, url);

        if(template.getProgress() == 100) {
            template.setDownloaded(true);
            resetDownloadInfo();
            if(pendingTemplateId == template.getId()) {
                applyTemplate(template, view.getCurrentText(), false);
            }
        }

        view.onTextRectChanged(template);

        // Zip packages also save a finished text state holding the resolved font path and progress
        // 100.
        if(url.endsWith(".zip")) {
            view.saveTextState(url, template.getFontPath(), 100, 2, System.currentTimeMillis());
        }
    }

    /**
     * Runs on the IO executor. A successful unzip renames the font file after its internal font
     * name and records the old-to-new file name mapping. A failed unzip looks the font up by URL,
     * then by the font name mapped from the zip's file name.
     */
    private void resolveFontPath(String savePath, TextBaseTemplate template, String url, Runnable run) {
        FontUtils.UnzipResult unzipResult = FontUtils.unzipFontPackage(savePath);
        if(unzipResult.code == 0) {
            String path = unzipResult.path;
            String updatePath = FontEntity.updateTtfName(path, FontEntity.getTtfName(path));
            if(!Objects.equals(path, updatePath)) {
                FontEntity.saveFontNameMapping(FileUtils.getFileName(path), FileUtils.getFileName(updatePath));
            }
            template.setFontPath(updatePath);
        } else {
            String fontPath = TextBaseTemplate.getFontPathByUrl(url);
            //通过url取不到时，尝试用文件名映射的字体名来取
            if(TextUtils.isEmpty(fontPath)) {
                String fileNameWithoutExtension = URLUtil.guessFileName(url, null, null)
                                                         .replace(".zip", "");
                String fontName = FontEntity.getMappingFontName(fileNameWithoutExtension);
                fontPath = TextBaseTemplate.getFontPathByFontName(fontName);
            }
            // When no font path can be found, the completion runnable is never posted, so this
            // URL's progress is not credited.
            if(TextUtils.isEmpty(fontPath)) {
                return;
            }
            template.setFontPath(fontPath);
        }
        // Hands the completion back to the UI thread because it touches views and shared state.
        view.runOnUiThread(run);
    }

    private void onTemplateDownloadUpdate(TextBaseTemplate template, String webUrl, String savePath, DownloadStatus downloadStatus) {
        if(downloadStatus == null) {
            return;
        }
        // Zip packages must be unpacked off the main thread before completion. Plain .ttf, .otf or
        // .ttc files use the saved file directly as the font path.
        if(downloadStatus.getStatus() == 2) {
            final Runnable run = () -> onTemplateDownloadDone(template, webUrl);
            if(webUrl.endsWith(".zip")) {
                BackgroundExecutor.ioExecutor()
                                  .submit(() -> resolveFontPath(savePath, template, webUrl, run));
            } else {
                if(webUrl.endsWith(".ttf") || webUrl.endsWith(".otf") || webUrl.endsWith(".ttc")) {
                    template.setFontPath(savePath);
                }
                run.run();
            }
        } else if(downloadStatus.getStatus() == -1 || downloadStatus.getStatus() == 3) {
            // Any failure resets the template and cancels every URL it owns, so a partial download
            // cannot later mark it complete.
            template.initDownloadInfo();
            template.setProgress(-1);
            view.onTextRectChanged(template);
            if(webUrl.endsWith(".zip")) {
                view.saveTextState(webUrl, null, 0, 0, 0);
            }

            for(TextRectInfo.DownloadInfo downloadInfo : template.getDownloadUrls()) {
                AppDownloader.getInstance()
                             .cancelDownload(downloadInfo.url);
            }
            // The failure toast appears only for status -1 and only when the template is pending
            // or the pending id is 0.
            if((pendingTemplateId == 0 || pendingTemplateId == template.getId()) && downloadStatus.getStatus() == -1) {
                view.showToastRes(R.string.material_download_failed);
            }
        } else if(4 == downloadStatus.getStatus()) {
            template.addTotalDownloadProgress(downloadStatus.getProgress(), webUrl);

            view.onTextRectChanged(template);
            // Zip downloads keep the saved text state in step with progress, storing the time of
            // each update.
            if(webUrl.endsWith(".zip")) {
                view.saveTextState(webUrl, null, downloadStatus.getProgress(), 1, System.currentTimeMillis());
            }
        }
    }

    /**
     * Progress 0 is set before observers are attached so the view shows the download start
     * immediately.
     */
    private void startTemplateDownload(TextBaseTemplate template) {
        template.setProgress(0);
        view.onTextRectChanged(template);

        for(TextRectInfo.DownloadInfo downloadInfo : template.getDownloadUrls()) {
            observeTemplateDownload(template, downloadInfo.path, downloadInfo.url);
        }
    }

    /**
     * Only an unfinished initial restore is cancelled; otherwise nothing changes.
     */
    private void reloadIfIncomplete() {
        //素材不全时，取消加载并重置数据
        if(!isReady()) {
            cancelLoading();
        }
    }

    /**
     * Synchronized on the shared blur helper because the RenderScript context and blur script are
     * shared. The image is scaled to 0.2 before blurring, so a 1080x1920 view becomes 216x384,
     * with the int cast truncating fractions.
     */
    private BitmapDrawable blurBitmap(Bitmap bitmap, View targetView) {
        synchronized(BlurHelper.getInstance()) {
            final float ratio = 0.2f;
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * ratio), (int) (bitmap.getHeight() * ratio), true);

            // A copy of the scaled bitmap serves as the output buffer, so the input allocation is
            // not written while the blur reads it.
            Bitmap blurredBitmap = Bitmap.createBitmap(scaledBitmap);

            final RenderScript renderScript = BlurHelper.getInstance()
                                                        .getRenderScript(BaseApplication.getApplication());
            final ScriptIntrinsicBlur scriptIntrinsicBlur = BlurHelper.getInstance()
                                                                      .getBlurScript(BaseApplication.getApplication());
            Allocation input = Allocation.createFromBitmap(renderScript, scaledBitmap);
            Allocation output = Allocation.createFromBitmap(renderScript, blurredBitmap);

            scriptIntrinsicBlur.setInput(input);
            scriptIntrinsicBlur.forEach(output);
            output.copyTo(blurredBitmap);

            // Both allocations are freed once the result has been copied back into the bitmap.
            input.destroy();
            output.destroy();

            view.showBlurAsync(blurredBitmap);
            return new BitmapDrawable(targetView.getResources(), blurredBitmap);
        }
    }

    @MainThread
    private void showLoadError(ResponseBean response) {
        // The default template is applied before the message is chosen. A same-effect failure gets
        // its own toast, then a server message is shown if there is one, and otherwise a generic
        // network error.
        applyDefaultTemplate();
        if(hasSameEffect()) {
            view.showToastRes(R.string.meitu_api_request_fail);
        } else if(response != null && !TextUtils.isEmpty(response.getMsg())) {
            view.showPendingText(response.getMsg());
        } else {
            view.showToastRes(R.string.feedback_error_network);
        }
    }

    private void refreshLists() {
        initTemplates();
        initBackgrounds();
    }

    /**
     * A cropped image becomes a fresh custom background that uses the same file for rect and
     * square, then is applied like any other background.
     */
    private void addCustomBackground(String path) {
        TextBackground background = new TextBackground(true);
        background.setBackgroundRectPath(path);
        background.setBackgroundSquarePath(path);
        applyBackground(background);
        view.onTextChanged(path);
    }

    /**
     * Both list requests and the same-effect request call this, so it can run more than once for
     * one load.
     */
    @WorkerThread
    private void onResponseFail(ResponseBean response) {
        PugLog.recordLevel1("TextDesign", "onResponseFail() called with: response = [" + response + "]");

        view.updateLoadingAsync(false, true, 0);
        view.runOnUiThread(() -> showLoadError(response));
    }

    //模板和背景两个请求都有数据时才算加载成功
    @WorkerThread
    private synchronized void onResponseSuccess() {
        PugLog.recordLevel1("TextDesign", "onResponseSuccess() called");
        // Whichever list arrives first stops here; the response that fills in the second list
        // continues.
        if(templates == null || backgrounds == null) {
            return;
        }
        // The lists are rebuilt on the UI thread, and the same-effect request is started without
        // waiting for that rebuild.
        view.runOnUiThread(this::refreshLists);
        if(hasSameEffect()) {
            //已经取消加载时不再请求同款数据
            if(sameEffectDone) {
                return;
            }
            //同款时继续请求同款素材数据
            if(forVideo) {
                new PickerMaterialAPI().getMediaEffects(sameEffectMediaId, sameEffectFeedId, new BaseResponseCallback<TextVideoSameEffectBean>() {
                    @Override
                    public void handleResponseSuccess(TextVideoSameEffectBean data, boolean isCache) {
                        super.handleResponseSuccess(data, isCache);
                        if(!sameEffectDone) {
                            // A response is used only if its feed id and media id match the ones
                            // requested.
                            if(sameEffectFeedId.equals(data.getFeedId()) && sameEffectMediaId.equals(data.getMediaId())) {
                                videoSameEffect = data;
                                view.runOnUiThread(TextDesignPresenter.this::applyInitData);
                            }
                        }
                    }

                    @Override
                    public void handleResponseFailure(ResponseBean response) {
                        super.handleResponseFailure(response);
                        if(!sameEffectDone) {
                            onResponseFail(response);
                        }
                    }
                });
            } else {
                new PickerMaterialAPI().getMediaEffects(sameEffectMediaId, sameEffectFeedId, new BaseResponseCallback<TextPicSameEffectBean>() {
                    @Override
                    public void handleResponseSuccess(TextPicSameEffectBean data, boolean isCache) {
                        super.handleResponseSuccess(data, isCache);
                        if(!sameEffectDone) {
                            if(sameEffectFeedId.equals(data.getFeedId()) && sameEffectMediaId.equals(data.getMediaId())) {
                                reeditData = data.getData();
                                view.runOnUiThread(TextDesignPresenter.this::applyInitData);
                            }
                        }
                    }

                    @Override
                    public void handleResponseFailure(ResponseBean response) {
                        super.handleResponseFailure(response);
                        if(!sameEffectDone) {
                            onResponseFail(response);
                        }
                    }
                });
            }
        } else {
            view.runOnUiThread(this::applyInitData);
        }
    }

    /**
     * If the downloader still tracks either URL, `downloadBackground` is called again so the item
     * observes those downloads once more after the lists are rebuilt.
     */
    private void checkBackgroundCache(TextBackground background) {
        DownloadLiveData downloadLiveData = AppDownloader.getInstance()
                                                         .getLiveData(background.getBackgroundRectUrl());
        DownloadLiveData squareLiveData = AppDownloader.getInstance()
                                                       .getLiveData(background.getBackgroundSquareUrl());
        if(downloadLiveData != null || squareLiveData != null) {
            downloadBackground(background);
        }
    }

    private void checkTemplateCache(TextBaseTemplate template) {
        // The first tracked URL triggers `downloadTemplate` for the whole template; the break
        // keeps it from starting more than once.
        for(TextRectInfo.DownloadInfo downloadInfo : template.getDownloadUrls()) {
            DownloadLiveData data = AppDownloader.getInstance()
                                                 .getLiveData(downloadInfo.url);
            if(data != null) {
                downloadTemplate(template);
                break;
            }
        }
    }


    private void saveLastTemplateId(long templateId) {
        PrefsHelper.putLong("text_design", "last_template_id", templateId);
    }

    @Override
    public synchronized void cancelLoading() {
        // Marks the same-effect request as finished so its late responses are dropped, while the
        // non-same-effect path keeps working as before.
        if(hasSameEffect()) {
            sameEffectDone = true;
        }
        view.updateLoadingAsync(false, false, 0);
        initTemplates();
        initBackgrounds();
        // When the restore is still waiting for downloads, the initial data is replaced with data
        // built on built-in template 0 and no background. Re-edit data keeps its text, path,
        // scale, position, ratio and color. Video data keeps its content, or a fixed placeholder
        // when the content is empty, with a 9:16 ratio.
        if((reeditData != null || videoSameEffect != null) && !isReady()) {
            if(reeditData != null) {
                final String text = reeditData.getText();
                reeditData = new TextPicData(TextUtils.isEmpty(text) ? null : text, reeditData.getPath(), reeditData.getTextScale(), reeditData.getTextPosition(), reeditData.getRatio()
                                                                                                                                                                            .toString(), 0L, //模板置为内置0
                    reeditData.getTextColor(), 0L, 0L, null, null);

            } else {
                final String text = videoSameEffect.getContent();
                reeditData = new TextPicData(TextUtils.isEmpty(text) ? "轻触即可输入" : text, null, 1f, null, TextPicRatio.RATIO_9_16.toString(), 0L, //模板置为内置0
                    null, 0L, 0L, null, null);
            }
            // Pending ids are reset so late downloads of the abandoned assets do not apply
            // themselves.
            pendingTemplateId = 0;
            pendingBackgroundId = -1;

            view.onRefresh();
        }
        // Runs the re-edit branch with the replacement data and a fresh `downloadStates`; video
        // data also takes this branch because `reeditData` is now set.
        applyInitData();
    }

    @Override
    public void selectBackground(TextBackground background) {
        // Recorded before any early return, so later download callbacks compare against this
        // choice.
        pendingBackgroundId = background.getId();

        if(background.isCustomBackground()) {
            // Custom backgrounds pass 1111, the same value `onActivityResult` treats as its first
            // request code.
            view.showLoadingRes(1111);
            return;
        }
        if(background.isSelected()) {
            return;
        }

        // Downloaded backgrounds apply at once. An active download is left alone and applies
        // itself through the pending id. Otherwise the method returns early when
        // `checkNetworkAvailable` returns true, and starts the download when it returns false.
        if(background.isDownloaded()) {
            applyBackground(background);
        } else if(!background.isDownloading()) {
            if(view.checkNetworkAvailable()) {
                return;
            }
            downloadBackground(background);
        }
    }

    @Override
    public void blurBackground(View targetView) {
        try {
            // The view is drawn at its own size into an ARGB_4444 bitmap; a view with zero width
            // or height makes `createBitmap` throw, and that is logged below.
            Bitmap bitmap = Bitmap.createBitmap(targetView.getWidth(), targetView.getHeight(), Bitmap.Config.ARGB_4444);
            targetView.draw(new Canvas(bitmap));
            // The task is kept so `onResume` can cancel it if it has not finished.
            blurTask = BackgroundExecutor.computeExecutor()
                                         .submit(() -> blurBitmap(bitmap, targetView));
        } catch(Throwable e) {
            PugLog.recordThrowable("TextDesign", e);
        }
    }

    @Override
    public TextPicData getTextPicData() {
        // Re-edit data takes priority. Otherwise a default is built from the last saved template
        // with scale 1, position {0,0} and the default ratio. The result is null when templates
        // are not loaded, no picture template matches, or the match is video-only.
        if(reeditData != null) {
            return reeditData;
        }
        TextPicData data = null;
        if(templates != null) {
            final long templateId = getLastTemplateId();
            TextPicTemplate template = null;
            if(templateId != 0) {
                for(TextDesignItem item : templates) {
                    if(item.getTemplateId() == templateId) {
                        if(item.isVideoOnly()) {
                            continue;
                        }
                        template = (TextPicTemplate) item.getTemplate();
                        break;
                    }
                }
                if(template != null) {
                    data = new TextPicData(template.getDefaultText(), null, 1f, new int[]{
                        0,
                        0
                    }, TextPicDesignFragment.DEFAULT_RATIO.toString(), template.getId(), null, 0L, 0L, null, null);
                }

            } else {
                // Id 0 means no saved choice, so the first list entry is used, which
                // `initTemplates` keeps as the built-in picture template.
                TextBaseTemplate baseTemplate = templates.get(0)
                                                         .getTemplate();
                if(baseTemplate instanceof TextPicTemplate) {
                    template = (TextPicTemplate) baseTemplate;
                    data = new TextPicData(template.getDefaultText(), null, 1f, new int[]{
                        0,
                        0
                    }, TextPicDesignFragment.DEFAULT_RATIO.toString(), template.getId(), null, 0L, 0L, null, null);
                }
            }

        }
        return data;

    }

    @Override
    public void resetDownloadInfo() {
        // Expects `templates` to be loaded. Items still downloading are skipped so their progress
        // is not wiped.
        for(TextDesignItem item : templates) {
            if(!item.getTemplate()
                    .isDownloading()) {
                item.getTemplate()
                    .initDownloadInfo();
            }
        }
    }

    @Override
    public void saveLastTemplate() {
        // A pending template id wins over the re-edit template id; with neither, nothing is saved.
        if(pendingTemplateId != -1) {
            saveLastTemplateId(pendingTemplateId);
        } else if(reeditData != null) {
            saveLastTemplateId(reeditData.getTemplateId());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1111 forwards either the picked image URI or a camera photo path from the album
        // to `onImagePicked` with 1112. Request 1112 takes the cropped result path and turns it
        // into a custom background.
        if(requestCode == 1111) {
            if(resultCode == Activity.RESULT_OK && data != null) {
                if(data.getData() != null) {
                    view.onImagePicked(data.getData(), 1112);
                } else {
                    if(data.getBooleanExtra("key_take_photo_in_album", false)) {
                        String path = data.getStringExtra("key_take_photo_in_album_result_path");
                        if(!TextUtils.isEmpty(path)) {
                            Uri uri = Uri.fromFile(new File(path));
                            view.onImagePicked(uri, 1112);
                        }
                    }
                }
            }
        } else if(requestCode == 1112) {
            if(resultCode == Activity.RESULT_OK && data.hasExtra("CROP_IMAGE_RESULT")) {
                addCustomBackground(data.getStringExtra("CROP_IMAGE_RESULT"));
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    void onResume() {
        // Cancels with interruption so a blur still running does not post its result after the
        // screen resumes.
        if(blurTask != null && !blurTask.isDone()) {
            blurTask.cancel(true);
        }
    }

    @Override
    public void selectTemplate(TextBaseTemplate template, String text, boolean applyLastFont) {
        // Recorded first so a download started here applies its template on completion only while
        // it is still the latest choice.
        pendingTemplateId = template.getId();
        // Built-in or downloaded templates apply at once. An in-progress download applies itself
        // later. Otherwise the method returns when `checkNetworkAvailable` returns true, and
        // downloads when it returns false.
        if(!template.isDownloaded() && !template.isBuiltIn()) {
            if(!template.isDownloading()) {
                if(view.checkNetworkAvailable()) {
                    return;
                }
                downloadTemplate(template);
            }
        } else {
            applyTemplate(template, text, applyLastFont);
        }
    }

    @Override
    public void loadData() {
        // The loading view shows a same-effect message or a data-loading message, and the second
        // argument is the inverse of same-effect mode.
        view.updateLoadingAsync(true, !hasSameEffect(), hasSameEffect() ? R.string.meitu_text_design_same_effects_loading : R.string.meitu_text_design_data_loading);
        // The two list requests run at the same time; each success stores its list and calls
        // `onResponseSuccess`, which waits until both lists are present.
        new TemplateListRequest().request(this, new BaseResponseCallback<TextDesignItem>() {

            @Override
            public void handleResponseFailure(ResponseBean response) {
                super.handleResponseFailure(response);
                onResponseFail(response);
            }

            @Override
            public void handleResponseList(List<TextDesignItem> items, boolean isCache) {
                super.handleResponseList(items, isCache);
                // A null list becomes an empty list so `onResponseSuccess` still sees it as
                // loaded.
                templates = items == null ? new ArrayList<>(1) : items;
                onResponseSuccess();
            }
        });
        new BackgroundListRequest().request(this, new BaseResponseCallback<TextBackground>() {
            @Override
            public void handleResponseFailure(ResponseBean response) {
                super.handleResponseFailure(response);
                onResponseFail(response);
            }

            @Override
            public void handleResponseList(List<TextBackground> items, boolean isCache) {
                super.handleResponseList(items, isCache);
                // A null list becomes an empty list, as for templates, so the null check in
                // `onResponseSuccess` can still pass.
                backgrounds = items == null ? new ArrayList<>(1) : items;
                onResponseSuccess();
            }
        });
    }

    /**
     * Fetches the template list from the "templates" feed.
     */
    private static class TemplateListRequest extends FeedRequest {

        private void request(TextDesignPresenter presenter, BaseResponseCallback callback) {
            requestFeed(presenter, callback, "templates");
        }
    }

    /**
     * Fetches the background list from the "backgrounds" feed.
     */
    private static class BackgroundListRequest extends FeedRequest {
        private void request(TextDesignPresenter presenter, BaseResponseCallback callback) {
            requestFeed(presenter, callback, "backgrounds");
        }
    }

    private abstract static class FeedRequest extends BaseApi {
        protected void requestFeed(TextDesignPresenter presenter, BaseResponseCallback callback, String app) {
            new File(Environment.getExternalStorageDirectory() + "/mtxx_text_" + app + ".json");
            HttpRequest2 httpRequest = new HttpRequest2();
            // The feed name builds the path, so "templates" requests the API base URL plus
            // "feed/templates.json".
            httpRequest.url(ApiUrls.getApiUrl() + "feed/" + app + ".json");
            GET(httpRequest, callback);
        }
    }
}
