/*
 * Pairs an image's info with the formula of filters and bubbles applied to it. clone deep-copies
 * both parts, using each part's own clone, so editing a copy leaves the source unchanged.
 * bubbleStartPos is transient: Java serialization skips it, and deserialized instances read it as
 * 0.
 */
package com.renvozo.album2.picker;

import java.io.Serializable;

public class PickerInfoBean implements Serializable, Cloneable {

    private ImageInfoBean image_info;
    private FormulaInfoBean formula_info;
    /**
     * Transient, so it is not serialized. clone copies it as a plain int.
     */
    private transient int bubbleStartPos = 0;
    @Override
    public Object clone()   {
        PickerInfoBean pickerInfoBean = null;
        try {
            pickerInfoBean = (PickerInfoBean) super.clone();

            // Each part is cloned only when present, so a missing formula or image info stays null
            // in the copy without throwing.
            if (pickerInfoBean.formula_info != null){
                pickerInfoBean.formula_info = (FormulaInfoBean)formula_info.clone();
            }

            if (pickerInfoBean.image_info != null) {
                pickerInfoBean.image_info = (ImageInfoBean) image_info.clone();
            }
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return pickerInfoBean;
    }

    public int getBubbleStartPos() {
        return bubbleStartPos;
    }

    public FormulaInfoBean getFormula_info() {
        return formula_info;
    }

    public ImageInfoBean getImage_info() {
        return image_info;
    }

    public void setBubbleStartPos(int bubbleStartPos) {
        this.bubbleStartPos = bubbleStartPos;
    }

    public void setFormula_info(FormulaInfoBean formula_info) {
        this.formula_info = formula_info;
    }

    public void setImage_info(ImageInfoBean image_info) {
        this.image_info = image_info;
    }

}
