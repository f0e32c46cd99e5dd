/*
 * Request data for the custom DSP: a position id, a dsp path kept by DspRequest and a uiType that
 * Custom sets to 1 for interstitial or 0 otherwise, built through CustomRequestBuilder and naming
 * Custom as its handler class.
 */
package com.renvozo.business.ads.core.cpm.custom;

import com.renvozo.business.ads.core.dsp.DspRequest;

public class CustomRequest extends DspRequest {

    private String positionId;
    private int uiType;

    @Override
    public DspRequest build() {
        return new CustomRequestBuilder().withPositionId(getPositionId()).withDspPath(getDspPath()).withUiType(getUiType()).build();
    }

    @Override
    public String getPositionId() {
        return positionId;
    }

    @Override
    public String getDspClassName() {
        return "com.renvozo.business.ads.core.cpm.custom.Custom";
    }

    @Override
    public String getDspPrefix() {
        return "custom_";
    }

    public int getUiType() {
        return uiType;
    }

    public void setPositionId(String positionId) {
        this.positionId = positionId;
    }

    public void setUiType(int uiType) {
        this.uiType = uiType;
    }

    /**
     * Each with* call writes into one request instance and build returns that same instance, so
     * two build calls give the same object and later with* calls change it.
     */
    public static final class CustomRequestBuilder {
        private CustomRequest request;

        public CustomRequestBuilder() {
            request = new CustomRequest();
        }

        public CustomRequest build() {
            return request;
        }

        public CustomRequestBuilder withPositionId(String positionId) {
            request.setPositionId(positionId);
            return this;
        }

        public CustomRequestBuilder withDspPath(String dspPath) {
            request.setDspPath(dspPath);
            return this;
        }

        public CustomRequestBuilder withUiType(int uiType) {
            request.setUiType(uiType);
            return this;
        }
    }
}
