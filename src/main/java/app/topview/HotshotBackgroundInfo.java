package app.topview;

import android.text.TextUtils;

/** The background hot-start ad that a splash ad passes through: its ad id and the creative and position it relates to. */
public class HotshotBackgroundInfo {
    public String adId;
    public String relativeCreativeId;
    public String relativePosId;

    /** All three ids were parsed. */
    public boolean isValid() {
        return !TextUtils.isEmpty(adId) && !TextUtils.isEmpty(relativeCreativeId) && !TextUtils.isEmpty(relativePosId);
    }

    public boolean isAvailable() {
        return isValid();
    }

    @Override
    public String toString() {
        return "HotshotBackgroundInfo{adId=" + adId + ", relativeCreativeId=" + relativeCreativeId + ", relativePosId="
                + relativePosId + "}";
    }
}
