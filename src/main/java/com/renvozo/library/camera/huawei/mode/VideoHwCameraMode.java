/*
 * Adds video filter and AI movie support to the shared capabilities. Each update re-reads the
 * HW_AI_MOVIE, HW_FILTER_EFFECT and HW_FILTER_LEVEL ranges, setting each to null when its key is
 * missing, then notifies the listener. Choosing a filter type first resets AI movie to the first
 * value of its range, and choosing an AI movie value first resets the filter type the same way,
 * while the filter level is sent on its own.
 */
package com.renvozo.library.camera.huawei.mode;

import android.hardware.camera2.CaptureRequest;

import androidx.annotation.RequiresApi;

import com.huawei.camera.camerakit.ModeCharacteristics;
import com.huawei.camera.camerakit.RequestKey;

import java.util.List;

@RequiresApi(api = 21)
public class VideoHwCameraMode extends BaseHwCameraMode {
    public static final int MODE_TYPE = 5;

    /**
     * The level range comes from HW_FILTER_LEVEL and is returned by getFilterEffectLevel; the two
     * Byte ranges come from HW_FILTER_EFFECT and HW_AI_MOVIE.
     */
    private Integer[] filterLevelRange;
    private Byte[] filterTypeRange;
    private Byte[] aiMovieRange;

    @Override
    public int getCameraModeType() {
        return MODE_TYPE;
    }

    @Override
    public void updateModeCharacteristics(ModeCharacteristics modeCharacteristics) {
        super.updateModeCharacteristics(modeCharacteristics);
        List<CaptureRequest.Key<?>> captureRequestKeys = modeCharacteristics.getSupportedParameters();
        parseSensorHdr(modeCharacteristics, captureRequestKeys);
        parseColorMode(modeCharacteristics, captureRequestKeys);
        notifyModeCharacteristicsUpdate();
    }

    /**
     * This private parser fills aiMovieRange from HW_AI_MOVIE; the superclass has already handled
     * sensor HDR.
     */
    private void parseSensorHdr(ModeCharacteristics modeCharacteristics, List<CaptureRequest.Key<?>> captureRequestKeys) {
        if (captureRequestKeys.contains(RequestKey.HW_AI_MOVIE)) {
            List<Byte> bokehList = modeCharacteristics.getParameterRange(RequestKey.HW_AI_MOVIE);
            aiMovieRange = new Byte[bokehList.size()];
            bokehList.toArray(aiMovieRange);
        } else {
            aiMovieRange = null;
        }
    }

    private void parseColorMode(ModeCharacteristics modeCharacteristics, List<CaptureRequest.Key<?>> captureRequestKeys) {
        // Filter type and level are read independently, so a device may report one range and null
        // for the other.
        if (captureRequestKeys.contains(RequestKey.HW_FILTER_EFFECT)) {
            List<Byte> sensitivityList = modeCharacteristics.getParameterRange(RequestKey.HW_FILTER_EFFECT);
            filterTypeRange = new Byte[sensitivityList.size()];
            sensitivityList.toArray(filterTypeRange);
        } else {
            filterTypeRange = null;
        }

        if (captureRequestKeys.contains(RequestKey.HW_FILTER_LEVEL)) {
            List<Integer> levelList = modeCharacteristics.getParameterRange(RequestKey.HW_FILTER_LEVEL);
            filterLevelRange = new Integer[levelList.size()];
            levelList.toArray(filterLevelRange);
        } else {
            filterLevelRange = null;
        }
    }

    public Integer[] getFilterEffectLevel() {
        return filterLevelRange;
    }

    public Byte[] getFilterEffectType() {
        return filterTypeRange;
    }

    public Byte[] getAiMovieRange() {
        return aiMovieRange;
    }

    /**
     * Support is judged by the type range alone; filterLevelRange is not consulted.
     */
    public boolean isSupportFilterFunction() {
        return filterTypeRange != null && filterTypeRange.length > 0;
    }

    public boolean isSupportAiMovieFunction() {
        return aiMovieRange != null && aiMovieRange.length > 0;

    }

    public void setFilterLevel(int level) {
        mBaseCameraHuaWei.updateModeParameter(RequestKey.HW_FILTER_LEVEL, level);
    }

    public void setFilterType(byte type) {
        // With aiMovieRange {0, 1}, setFilterType(2) sends AI movie 0 and then filter effect 2.
        if (isSupportAiMovieFunction()) {
            mBaseCameraHuaWei.updateModeParameter(RequestKey.HW_AI_MOVIE, aiMovieRange[0]);
        }
        mBaseCameraHuaWei.updateModeParameter(RequestKey.HW_FILTER_EFFECT, type);
    }

    public void setAiMovieValue(Byte aiMovieType) {
        // Filter effect goes back to filterTypeRange[0] before the AI movie value is sent; without
        // a known filter range only AI movie is sent.
        if (isSupportFilterFunction()) {
            mBaseCameraHuaWei.updateModeParameter(RequestKey.HW_FILTER_EFFECT, filterTypeRange[0]);
        }
        mBaseCameraHuaWei.updateModeParameter(RequestKey.HW_AI_MOVIE, aiMovieType);

    }

}
