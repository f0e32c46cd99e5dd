/*
 * Groups a formula's filters and bubble materials into two lists that are serialized and cloned
 * together. clone first lets Object.clone copy the fields. That copy shares both lists with the
 * source, so clone then gives the copy new lists made of element clones. After clone returns,
 * changing a filter or bubble in either object leaves the other unchanged.
 */
package com.renvozo.album2.picker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FormulaInfoBean implements Serializable, Cloneable {

    public static final int FORMULA_TYPE_UNKNOWN = 0;
    public static final int FORMULA_TYPE_FILTER = 1;
    public static final int FORMULA_TYPE_TEXT = 2;
    public static final int FORMULA_TYPE_STICKER = 3;
    public static final int FORMULA_TYPE_TAG = 4;
    public static final int MAX_RECORD_STICKER_SIZE = 20;
    public static final int MAX_RECORD_TEXT_SIZE = 20;
    /**
     * Both lists start empty, so the getters return null only if a setter was given null.
     */
    private List<FilterBean> filter = new ArrayList<>();
    private List<MaterialBean> bubble = new ArrayList<>();

    /**
     * Called on the fresh shallow copy, whose bubble field still points at the source's list. It
     * builds a new list from element clones and swaps it in. The list must not be null, because
     * the loop reads it directly.
     */
    private void copyBubbleToObject(FormulaInfoBean formulaInfo) {
        List<MaterialBean> list = new ArrayList<>();
        for (MaterialBean bean : formulaInfo.getBubble()) {
            // MaterialBean.clone is protected, but this class shares its package, so the call is
            // allowed here.
            list.add((MaterialBean) bean.clone());
        }
        formulaInfo.bubble = list;
    }

    /**
     * Same pattern as the bubble copy: the shared filter list is replaced by a new list of
     * FilterBean clones.
     */
    private void copyFilterToObject(FormulaInfoBean formulaInfo) {
        List<FilterBean> list = new ArrayList<>();
        for (FilterBean bean : formulaInfo.getFilter()) {
            list.add((FilterBean) bean.clone());
        }
        formulaInfo.filter = list;
    }

    @Override
    public Object clone() {
        FormulaInfoBean formulaInfoBean = null;
        try {
            formulaInfoBean = (FormulaInfoBean) super.clone();
            // Must run after super.clone, because it overwrites the lists that the shallow copy
            // just shared with this object.
            copyFilterToObject(formulaInfoBean);
            copyBubbleToObject(formulaInfoBean);
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return formulaInfoBean;
    }

    public List<MaterialBean> getBubble() {
        return bubble;
    }

    public List<FilterBean> getFilter() {
        return filter;
    }

    public void setBubble(List<MaterialBean> bubble) {
        this.bubble = bubble;
    }

    public void setFilter(List<FilterBean> filter) {
        this.filter = filter;
    }
}
