/*
 * Config for one ad position: its position id, page id, animator name, main-ad, wait-load and
 * reward flags, and its DspNode list. AdConfigAgent keeps one per config id and hands out clones.
 * Only mAdPositionId and mNodes survive serialization. The transient fields come back as null or
 * false, including mWaitload, because field initializers do not run when a Serializable object is
 * read back.
 */
package com.renvozo.business.ads.core.dsp.adconfig;

import utils.CollectionUtils;

import java.io.Serializable;
import java.util.ArrayList;

public final class LanvaLinNode implements Serializable,Cloneable {
    private static final long serialVersionUID = -2070803545566104596L;

    public String mAdPositionId = "-1";
    public transient String mPageId;
    public transient String mAnimator;
    public transient boolean mIsMainAd;
    public transient boolean mWaitload = true;
    public ArrayList<DspNode> mNodes = new ArrayList<>();
    /**
     * 用来区分是否激励广告
     */
    public transient boolean mIsRewardAd = false;

    /**
     * Compares all seven fields, transient ones included. DspNode does not override equals, so
     * mNodes lists are equal only when they hold the same DspNode objects in the same order; two
     * separately parsed but identical configs therefore compare unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LanvaLinNode that = (LanvaLinNode) o;

        if (mAdPositionId != null ? !mAdPositionId.equals(that.mAdPositionId) : that.mAdPositionId != null)
            return false;
        if (mIsMainAd != that.mIsMainAd) {
            return false;
        }
        if (mWaitload != that.mWaitload) {
            return false;
        }
        if (mPageId != null ? !mPageId.equals(that.mPageId) : that.mPageId != null) {
            return false;
        }
        if (mIsRewardAd != that.mIsRewardAd) {
            return false;
        }
        if (mAnimator != null ? !mAnimator.equals(that.mAnimator) : that.mAnimator != null) {
            return false;
        }
        return mNodes != null ? mNodes.equals(that.mNodes) : that.mNodes == null;
    }

    @Override
    public int hashCode() {
        // Uses the same seven fields as equals, so equal nodes hash equally.
        int result = mAdPositionId != null ? mAdPositionId.hashCode() : 0;
        result = 31 * result + (mPageId != null ? mPageId.hashCode() : 0);
        result = 31 * result + (mAnimator != null ? mAnimator.hashCode() : 0);
        result = 31 * result + (mIsMainAd ? 1 : 0);
        result = 31 * result + (mWaitload ? 1 : 0);
        result = 31 * result + (mNodes != null ? mNodes.hashCode() : 0);
        result = 31 * result + (mIsRewardAd ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "LanvaLinNode{" +
                "adPositionId=" + mAdPositionId +
                ", mPageId='" + mPageId + '\'' +
                ", mAnimator='" + mAnimator + '\'' +
                ", mIsMainAd=" + mIsMainAd +
                ", mWaitload=" + mWaitload +
                ", mNodes=" + CollectionUtils.toString(mNodes) +
                ", mIsRewardAd=" + mIsRewardAd +
                '}';
    }

    @Override
    public LanvaLinNode clone() throws CloneNotSupportedException {
        LanvaLinNode node = (LanvaLinNode) super.clone();
        node.mAdPositionId = mAdPositionId;
        node.mPageId = mPageId;
        node.mAnimator = mAnimator;
        node.mIsMainAd = mIsMainAd;
        node.mWaitload = mWaitload;
        node.mIsRewardAd = mIsRewardAd;
        // Only the list is new; its DspNode elements and the immutable strings are shared with the
        // original.
        node.mNodes = (ArrayList<DspNode>)mNodes.clone();
        return node;
    }

}
