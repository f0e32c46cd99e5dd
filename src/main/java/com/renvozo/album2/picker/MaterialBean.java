/*
 * Describes one material placed on an image. It stores the material's ids and type, its flip,
 * rotation, center, scale and alpha, a list of text pieces and an optional mask bitmap. The
 * constructor starts with alpha at 1.0 and an empty text list. clone makes a deep copy: it copies
 * the mask bitmap into a new mutable bitmap and clones each text piece. This lets FormulaInfoBean
 * hand out copies that can be edited without touching the source. The mask is transient, so Java
 * serialization leaves it out.
 */
package com.renvozo.album2.picker;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MaterialBean implements Serializable, Cloneable {

    private long material_id;
    private int type;
    private long category_id;
    private long subcategory_id;
    private boolean is_horizontalflip;
    private float rotate;
    private float center_x;
    private float center_y;
    private float scale;
    private float alpha;
    private List<TextPiece> text_pieces;
    /**
     * Being transient, the mask is not written by Java serialization, and a deserialized bean has
     * a null mask.
     */
    private transient Bitmap maskBitmap;

    /**
     * Defaults: an empty text list so callers can iterate without a null check, and alpha 1.0.
     * Other numeric fields start at 0, including scale.
     */
    public MaterialBean() {
        text_pieces = new ArrayList<>();
        alpha = 1.0f;
    }

    /**
     * Runs on the shallow copy, which still shares the source's text list. If that list is null,
     * it stays null. Otherwise it is replaced by a new list of TextPiece clones, so changing a
     * piece in the copy does not change the source.
     */
    private void copyTextPieceToObject(MaterialBean materialBean) {
        List<TextPiece> textPieces = materialBean.getText_pieces();
        if (textPieces == null) {
            return;
        }
        List<TextPiece> list = new ArrayList<>();
        for (TextPiece piece : textPieces) {
            list.add((TextPiece) piece.clone());
        }
        materialBean.text_pieces = list;
    }

    /**
     * Protected, so code in this package, such as FormulaInfoBean, can call it. Order: super.clone
     * copies every field by reference, then the bitmap is replaced and the text pieces are
     * deep-copied.
     */
    @Override
    protected Object clone() {
        MaterialBean materialBean = null;
        try {
            materialBean = (MaterialBean) super.clone();
            // maskBitmap here is the copy's field, which still refers to the source's bitmap.
            // copy(config, true) makes a separate mutable bitmap with the same config. Drawing on
            // the copy's mask therefore cannot change the source's mask.
            if (materialBean.maskBitmap != null) {
                Bitmap bitmap = materialBean.maskBitmap;
                materialBean.maskBitmap = bitmap.copy(maskBitmap.getConfig(), true);
            }
            copyTextPieceToObject(materialBean);

        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return materialBean;
    }

    public float getAlpha() {
        return alpha;
    }

    public long getCategory_id() {
        return category_id;
    }

    public float getCenter_x() {
        return center_x;
    }

    public float getCenter_y() {
        return center_y;
    }

    public boolean isIs_horizontalflip() {
        return is_horizontalflip;
    }

    public Bitmap getMaskBitmap() {
        return maskBitmap;
    }

    public long getMaterial_id() {
        return material_id;
    }

    public float getRotate() {
        return rotate;
    }

    public float getScale() {
        return scale;
    }

    public long getSubcategory_id() {
        return subcategory_id;
    }

    public List<TextPiece> getText_pieces() {
        return text_pieces;
    }

    public int getType() {
        return type;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public void setCategory_id(long category_id) {
        this.category_id = category_id;
    }

    public void setCenter_x(float center_x) {
        this.center_x = center_x;
    }

    public void setCenter_y(float center_y) {
        this.center_y = center_y;
    }

    public void setIs_horizontalflip(boolean is_horizontalflip) {
        this.is_horizontalflip = is_horizontalflip;
    }

    public void setMaskBitmap(Bitmap maskBitmap) {
        this.maskBitmap = maskBitmap;
    }

    public void setMaterial_id(long material_id) {
        this.material_id = material_id;
    }

    public void setRotate(float rotate) {
        this.rotate = rotate;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setSubcategory_id(long subcategory_id) {
        this.subcategory_id = subcategory_id;
    }

    public void setText_pieces(List<TextPiece> text_pieces) {
        this.text_pieces = text_pieces;
    }

    public void setType(int type) {
        this.type = type;
    }
}
