/*
 * Carries the data that opens one immersive ad page. The Builder sets fields one at a time on a
 * single model and hands it out, and the model is Serializable so it can travel inside an Intent
 * or a Bundle.
 */
package com.renvozo.immersive.ad.bean;

import java.io.Serializable;
import java.util.Map;

/** One immersive ad page to open: its page type, H5 address, ad and idea ids and report extras. */
public class AdvertisementModel implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized models readable while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    public String pageId;
    public String html5Url;
    public String advertisementId;
    public String advertisementIdeaId;
    /**
     * Stored as given, so later changes to the caller's map show through.
     */
    public Map<String, String> extraMap;
    /**
     * Stays -1 unless setRequestCode sets it.
     */
    public int requestCode = -1;

    @Override
    public String toString() {
        return "AdvertisementModel{pageId=" + pageId + ", html5Url=" + html5Url + ", adId=" + advertisementId
                + ", ideaId=" + advertisementIdeaId + ", requestCode=" + requestCode + "}";
    }

    public static class Builder {
        /**
         * create returns this same instance, so repeated create calls give one object, and setters
         * used afterwards still change it.
         */
        private final AdvertisementModel model = new AdvertisementModel();

        public Builder setPageId(String pageId) {
            model.pageId = pageId;
            return this;
        }

        public Builder setHtml5Url(String html5Url) {
            model.html5Url = html5Url;
            return this;
        }

        public Builder setAdvertisementId(String advertisementId) {
            model.advertisementId = advertisementId;
            return this;
        }

        public Builder setAdvertisementIdeaId(String advertisementIdeaId) {
            model.advertisementIdeaId = advertisementIdeaId;
            return this;
        }

        public Builder setExtraMap(Map<String, String> extraMap) {
            model.extraMap = extraMap;
            return this;
        }

        public Builder setRequestCode(int requestCode) {
            model.requestCode = requestCode;
            return this;
        }

        public AdvertisementModel create() {
            return model;
        }
    }
}
