package com.renvozo.business.ads.dfp.data.bean;

import android.view.View;

import com.google.android.gms.ads.AdRequest;

/** One DFP ad to render: its request, the ui type it is shown as and the loaded ad view. */
public class DfpInfoBean {
    public String mDfpUnitId;
    public String mUiType;
    public String mAdPositionId;
    public AdRequest mAdRequest;
    public String adLoadType;
    public View mDfpViewAd;
}
