/*
 * Accumulates frame-rate samples for each combination of three camera flags and reports their
 * averages as one analytics event. Each flag combination maps to a 3-bit key in a SparseIntArray.
 * The stored int packs a sample count in the high 8 bits and an fps sum in the low 24. reportFps
 * turns each entry into an average, sends the averages and clears the map.
 */
package app.camera.post;

import android.util.SparseIntArray;

import app.camera.settings.CameraFeatures;
import app.camera.settings.CameraSettings;

import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.library.analytics.EventType;

import java.util.HashMap;

import logging.Logger2;

public class FpsStatistics {
    private SparseIntArray fpsCounts = new SparseIntArray();

    public FpsStatistics() {
    }

    public void recordFps(boolean rear, boolean stableRatio, boolean isStartPreviewCallback, int fps)
    {
        //最高位的0位忽略，然后最高位依次是rear、stableRatio、isStartPreviewCallback
        int tag = 0;
        if (rear) {
            tag |= 0x4;
        }
        if (stableRatio) {
            tag |= 0x2;
        }
        if (isStartPreviewCallback) {
            // For example, rear with the preview callback but without a stable ratio gives 0x4 |
            // 0x1 = 5.
            tag |= 0x1;
        }
        //高8bit表示参与统计的次数，低24bit累加fps
        int fps_count = fpsCounts.get(tag);
        int count = fps_count >> 24; //右移24bit，取统计次数
        // Caps the count at 63; further samples for this key are dropped until reset or reportFps
        // clears the map.
        if (count == 0x3F) { //统计次数已满，不再累加
            return;
        }
        // Adds one to the count field and the fps to the sum. For example, samples of 30 and 24
        // leave 0x2000000 + 54, which reads back as count 2 and sum 54.
        fpsCounts.put(tag, fps_count + 0x1000000 + fps);
    }

    public void reset() {
        fpsCounts.clear();
    }

    public void reportFps() {
        if (fpsCounts == null) {
            return;
        }
        int count = fpsCounts.size();
        if (count == 0) {
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        for (int i = 0; i < fpsCounts.size(); i++) {
            final int key = fpsCounts.keyAt(i);
            int val = fpsCounts.valueAt(i);
            int fps_count = val >> 24; //右移24bit，取统计次数
            // Shifting left and then arithmetically right by 8 keeps only the low 24-bit sum.
            int fps_vals = val << 8 >> 8; //去除最高位8个bit

            if (fps_count > 0) {
                int averageFps = fps_vals / fps_count;
                Logger2.debug("FragmentCamera", "averageFps:" + averageFps);
                // Averages above 30 are left out of the event.
                if (averageFps > 30) {
                    continue;
                }
                // Setting bit 3 and dropping the first character yields the key as exactly three
                // binary digits with leading zeros. For example, key 1 becomes "1001" and then
                // "001".
                String binaryKey = Integer.toBinaryString(key | 0x8);
                if (binaryKey.length() > 1) {
                    binaryKey = binaryKey.substring(1);
                }
                params.put("帧数_" + binaryKey, String.valueOf(averageFps));
            }
        }
        if (params.size() > 0) {
            if (CameraFeatures.isMarshmallowHighRes()) {
                int flashMode = CameraSettings.flashModeSetting.getValue().intValue();
                params.put("画质设置", flashMode == 1 ? "高清" : "普通");
            }

            EventReporter.onEvent("camera_outputfps", params, EventType.AUTO);
        }
        // Clearing starts a new reporting period, even when nothing was sent.
        fpsCounts.clear();
    }
}
