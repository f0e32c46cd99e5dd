/*
 * Collects photo edit statistics in a process-wide singleton and turns them into a report. Edits
 * push StatItem records onto an undo stack, with undo and redo moving them to and from a redo
 * stack, and saveState copies the current stack into a snapshot. buildReport clears the live data,
 * restores the snapshot when the photo qualifies, adds items derived from the photo, tags, picker
 * formula and text picture, and may send an event. collectParams merges items that share a key and
 * then fillDefaults adds the beauty-file flag, the logo switch state and the extras, which are
 * applied last and so override event values with the same key.
 */
package report2;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.renvozo.album2.multiPic.BlurFilterParams;
import com.renvozo.album2.multiPic.CutParams;
import com.renvozo.album2.multiPic.PhotoInfoBean;
import com.renvozo.album2.picker.MaterialBean;
import com.renvozo.album2.picker.PickerHelper;
import com.renvozo.album2.picker.PickerInfoBean;
import com.renvozo.album2.picker.TextPiece;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.bean.textpic.TextPicData;
import com.renvozo.mtcommunity.common.bean.TagBean;
import com.renvozo.mtcommunity.common.bean.TagInfo;
import com.renvozo.pug.core.PugLog;
import com.renvozo.util.BeautyFileManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import app.stats.MergeStatItem;
import app.stats.StatItem;

import logo2.LogoHelper;

import json.JsonUtils;

public class EditDetailReporter {

    /**
     * volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile EditDetailReporter instance;
    private final Stack<StatItem> events = new Stack<>();
    /**
     * Holds items removed by undo; addEvent empties it, so redo only works directly after undo.
     */
    private final Stack<StatItem> redoEvents = new Stack<>();
    /**
     * Snapshot of events taken by saveState and restored by buildReport.
     */
    private final Stack<StatItem> savedEvents = new Stack<>();
    private final Map<String, String> extras = new HashMap<>(1);

    @Nullable
    public String editedPath;

    private EditDetailReporter() {

    }

    public static EditDetailReporter getInstance() {
        if (instance == null) {
            synchronized (EditDetailReporter.class) {
                if (instance == null) {
                    instance = new EditDetailReporter();
                }
            }
        }
        return instance;
    }

    /**
     * The snapshot holds the same StatItem objects as events, so later changes to those objects
     * show in both.
     */
    public void saveState() {
        savedEvents.clear();
        savedEvents.addAll(events);
    }

    /**
     * The snapshot is taken together with the path so buildReport can restore these events only
     * for a photo whose srcPath equals this path.
     */
    public void setSrcPath(String path) {
        saveState();
        this.editedPath = path;
    }

    /**
     * Leaves events and extras untouched; clear is what empties those.
     */
    public void reset() {
        editedPath = null;
        savedEvents.clear();
    }

    @Nullable
    private Map<String, String> collectParams(boolean isFromVideo) {
        Map<String, String> paramsMap = new HashMap<>(events.size());
        if (!events.isEmpty()) {
            Map<String, StatItem> eventsMap = new HashMap<>(events.size());

            for (StatItem event : events) {
                StatItem statItem = eventsMap.get(event.getKey());
                if (statItem != null) {
                    statItem.merge(event);
                } else {
                    event.initBuffer();
                    eventsMap.put(event.getKey(), event);
                }
            }
            for (StatItem httpStatExtra : eventsMap.values()) {
                httpStatExtra.writeTo(paramsMap);
            }
        }
        fillDefaults(paramsMap, isFromVideo);
        return paramsMap;
    }

    private void fillDefaults(Map<String, String> cacheMap, boolean isFromVideo) {
        // Always written, overwriting any event value for this key.
        cacheMap.put("07034", BeautyFileManager.getInstance().isAvailable() ? "开" : "关");

        // Runs only when no event wrote 07033: for video any extra is dropped, otherwise an
        // existing extra is kept and a missing one is filled from the logo switch state.
        if (!cacheMap.containsKey("07033")) {
            if (isFromVideo || extras.containsKey("07033")) {
                if (isFromVideo) {
                    extras.remove("07033");
                }
            } else {
                putSwitchState(true);
            }
        }

        cacheMap.putAll(extras);
    }

    public void report(boolean isFromVideo) {
        Map<String, String> params = collectParams(isFromVideo);
        // collectParams always returns a HashMap, which the cast below relies on.
        if (params instanceof HashMap && !params.isEmpty()) {
            PugLog.recordLevel1("IMGEditDetailReport", JsonUtils.getGson().toJson(params));
            if (isFromVideo) {
                EventReporter.onEvent("user_editdetail_video", (HashMap<String, String>) params);
            } else {
                EventReporter.onEvent("user_editdetail", (HashMap<String, String>) params);
            }
        }
    }

    /**
     * Returns the live map, so caller changes appear in the next report.
     */
    public Map<String, String> getExtras() {
        return extras;
    }

    /**
     * Each call runs collectParams and fillDefaults again, which may update extras through
     * putSwitchState.
     */
    public List<String> getReportList() {
        List<String> reportList = new ArrayList<>(1);
        reportList.add(toJson5(false));
        return reportList;
    }

    public static String buildReport(PhotoInfoBean photoInfoBean, EditDetailReporter data, TagInfo mtTag, String pickerId, TextPicData textPicData) {
        // Clearing first keeps events from an earlier build out of this report.
        data.clear();

        if (photoInfoBean != null) {
            boolean canJoin = photoInfoBean.isRealShot();
            // A photo that is not a real shot still qualifies when it was edited from the path
            // recorded by setSrcPath.
            if (!canJoin && TextUtils.equals(data.editedPath, photoInfoBean.srcPath)) {
                canJoin = true;
            }
            if (canJoin) {
                data.getEvents().addAll(data.savedEvents);
            }

            data.addPhotoParams(photoInfoBean);
        }

        if (mtTag != null) {
            // Each tag adds an item under one key, later merged into a single entry by
            // collectParams.
            for (TagBean tag : mtTag.getList()) {
                data.addEvent(new MergeStatItem("06032", tag.tagName));
            }
        }

        if (pickerId != null) {
            data.addPickerParams(pickerId);
        }

        boolean isTextPicHasChanged = false;
        if (textPicData != null) {
            isTextPicHasChanged = true;
            if (textPicData.getBackgroundId() > 0) {
                data.addEvent(new StatItem("06035046", String.valueOf(textPicData.getBackgroundId())));
            } else if (!TextUtils.isEmpty(textPicData.getCustomBackgroundPath())) {
                data.addEvent(new StatItem("06035046", "9999"));
            }
            // A template id of 0 is reported with the default label; the id and ratio are joined
            // by a backspace character, the separator used for every combined value here.
            String templateId = textPicData.getTemplateId() == 0 ? "默认" : String.valueOf(textPicData.getTemplateId());
            data.addEvent(new StatItem("06035050", templateId + "\b" + textPicData.getRatio()));
            String fontName = TextUtils.isEmpty(textPicData.getFontName()) ? "默认" : textPicData.getFontName();
            String fontColor = TextUtils.isEmpty(textPicData.getTextColor()) ? "默认" : textPicData.getTextColor();
            data.addEvent(new StatItem("06035049", fontName + "\b" + fontColor));

            // An empty value keeps the key present, so fillDefaults neither fills the logo state
            // nor drops it for a text picture.
            data.getExtras().put("07033", "");
        }

        if (!isTextPicHasChanged) {
            data.putSwitchState(true);
        }
        // The event is sent only for a photo saved as a new file or a text picture, but the JSON
        // is returned in every case.
        if ((photoInfoBean != null && photoInfoBean.isSaveNewFile) || isTextPicHasChanged) {
            data.report(false);
        }

        return data.toJson5(false);
    }


    /**
     * savedEvents and editedPath survive; returns this for chaining.
     */
    public EditDetailReporter clear() {
        events.clear();
        redoEvents.clear();
        extras.clear();
        return this;
    }

    public Stack<StatItem> getEvents() {
        return events;
    }

    /**
     * Runs the same merging and defaults as report without sending anything.
     */
    public String toJson5(boolean isFromVideo) {
        Map<String, String> params = collectParams(isFromVideo);
        return params == null ? "" : JsonUtils.getGson().toJson(params);
    }

    /**
     * An empty category removes the key instead of storing an empty value.
     */
    public void putSwitchState(boolean isOpen) {
        String logoCategory = LogoHelper.getLogoCategory(isOpen);
        if (!TextUtils.isEmpty(logoCategory)) {
            extras.put("07033", logoCategory);
        } else {
            extras.remove("07033");
        }
    }

    /**
     * A new item starts a new history branch, so the redo stack is discarded.
     */
    public EditDetailReporter addEvent(StatItem statItem) {
        events.push(statItem);
        redoEvents.clear();
        return this;
    }

    public void addPhotoParams(PhotoInfoBean photoInfoBean) {
        // Most adjustments are stored with 100 as neutral and reported as an offset, for example
        // light 130 gives "30" and light 100 gives nothing. dispersion, fade and sharpen are
        // halved by integer division, so 5 gives 2 and 1 gives 0, which is not reported.
        if (photoInfoBean.beautyLevel > 0) {
            addIntParam("06030018", photoInfoBean.beautyLevel);
        }

        long filterMaterialId = photoInfoBean.filterMaterialId;
        // Filter ids 0 and 2007601000 are not reported.
        if (filterMaterialId != 2007601000 && filterMaterialId != 0) {
            addEvent(new StatItem("06030019", photoInfoBean.filterMaterialId + "\b" + photoInfoBean.filterSubCategoryId + "\b" + photoInfoBean.filterAlpha));
        }

        if (photoInfoBean.beautyShapeEnable) {
            addEvent(new StatItem("06031", "ok"));
        }
        if (photoInfoBean.beautyAntiAcneEnable) {
            addEvent(new StatItem("06021", "ok"));
        }

        addIntParam("06005007", photoInfoBean.light - 100);
        addIntParam("06005008", photoInfoBean.contrast - 100);
        addIntParam("06005010", photoInfoBean.saturation - 100);
        addIntParam("06005011", photoInfoBean.temperature - 100);
        addIntParam("06005014", (photoInfoBean.dispersion + 0) / 2);
        addIntParam("06005012", photoInfoBean.highLight - 100);
        addIntParam("06005013", photoInfoBean.shadows - 100);
        addIntParam("06005016", (photoInfoBean.fade + 0) / 2);
        addIntParam("06005017", photoInfoBean.vignette - 100);
        addIntParam("06005009", (photoInfoBean.sharpen + 0) / 2);

        BlurFilterParams blurParams = photoInfoBean.blurParams;
        if (blurParams != null && blurParams.type != 0) {
            addEvent(new StatItem("06005041", "ok"));
        }

        CutParams cutParams = photoInfoBean.cutParams;
        if (cutParams != null && CutParams.hasChanged(cutParams)) {
            addEvent(new StatItem("06005003", photoInfoBean.cutParams.statisticValue));
        }
        // Any value differing from 50, 50 and 30 adds one item, however many differ.
        if (photoInfoBean.correctHorizontal != 50
                || photoInfoBean.correctVertical != 50
                || photoInfoBean.correctCentral != 30) {
            addEvent(new StatItem("06005005", "ok"));
        }
    }

    public void addPickerParams(String pickerId) {
        PickerInfoBean pickerInfo = PickerHelper.getPickerInfo(pickerId);
        // Without picker info or a formula nothing is added.
        if (pickerInfo == null || pickerInfo.getFormula_info() == null) {
            return;
        }
        for (MaterialBean bubble : pickerInfo.getFormula_info().getBubble()) {
            if (bubble.getType() == 3) {
                long subcategory_id = bubble.getSubcategory_id();
                String bubbleSubCategory = String.valueOf(subcategory_id);
                String bubbleId = String.valueOf(bubble.getMaterial_id());
                if (10127777 == subcategory_id) {
                    // 该子分类以固定 id 9999 上报，不带子分类
                    bubbleId = "9999";
                    bubbleSubCategory = "无";
                }
                addEvent(new MergeStatItem("06011", bubbleId + "\b" + bubbleSubCategory));
            } else if (bubble.getType() == 2) {
                String materialId = String.valueOf(bubble.getMaterial_id());
                String categoryId = String.valueOf(bubble.getCategory_id());
                String key = null;
                // Only categories 1013 and 1011 produce a key; other type 2 bubbles are skipped
                // below.
                switch (categoryId) {
                    case "1013":
                        if (materialId.equals("10139000")) {
                            // 没有文字片段或首段文字为空时不统计
                            if (bubble.getText_pieces().size() <= 0 || bubble.getText_pieces().get(0).getText() == null) {
                                // This continue skips to the next bubble, not just out of the
                                // switch.
                                continue;
                            }
                            materialId = "无";
                        }
                        key = "06012022";
                        break;
                    case "1011":
                        key = "06012023";
                        break;
                }
                if (TextUtils.isEmpty(key)) {
                    continue;
                }
                // Per bubble, each distinct font name is reported once; empty and "SystemFont"
                // names share the default label, so fonts "", "SystemFont" and "A" give two items.
                List<String> fontNames = new ArrayList<>();
                for (TextPiece text_piece : bubble.getText_pieces()) {
                    String fontName = text_piece.getFont_name();
                    if (TextUtils.isEmpty(fontName) || fontName.equals("SystemFont")) {
                        fontName = "默认字体";
                    }
                    if (fontNames.contains(fontName)) {
                        continue;
                    }
                    fontNames.add(fontName);
                    addEvent(new MergeStatItem(key, materialId + "\b" + fontName));
                }
            }
        }
    }

    /**
     * Zero values add no item, so an unchanged setting leaves no trace in the report.
     */
    public void addIntParam(String id, int value) {
        if (value != 0) {
            addEvent(new StatItem(id, String.valueOf(value)));
        }
    }

    /**
     * Moves the most recently undone item back onto events; does nothing when there is nothing to
     * redo.
     */
    public void redo() {
        if (!redoEvents.isEmpty()) {
            StatItem bean = redoEvents.pop();
            events.add(bean);
        }
    }

    /**
     * Moves the newest item onto the redo stack; does nothing when events is empty.
     */
    public void undo() {
        if (!events.isEmpty()) {
            StatItem bean = events.pop();
            redoEvents.add(bean);
        }
    }
}
