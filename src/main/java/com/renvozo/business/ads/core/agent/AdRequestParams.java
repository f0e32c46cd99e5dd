/*
 * Holds the ad position id for a request, set through Builder; the built object exposes only a
 * getter, so the value is fixed once build() runs, and it stays null if setAdPositionId is never
 * called.
 */
package com.renvozo.business.ads.core.agent;

public class AdRequestParams {

    private String adPositionId;

    public String getAdPositionId() {
        return adPositionId;
    }

    private AdRequestParams(Builder builder) {
        adPositionId = builder.adPositionId;
    }

    public static final class Builder {
        private String adPositionId;

        public Builder() {
        }

        public AdRequestParams build() {
            return new AdRequestParams(this);
        }

        public Builder setAdPositionId(String adPositionId) {
            this.adPositionId = adPositionId;
            return this;
        }
    }
}
