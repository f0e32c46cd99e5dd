/*
 * Serializable, cloneable record of a placed text material: ids, alpha, scale, centre, rotation,
 * flip, type, its text pieces and a mask bitmap. clone gives a copy whose mask bitmap and each
 * text piece are duplicated, so edits to the copy's pieces or mask leave the original alone. Plain
 * fields are copied by Object.clone.
 */
package com.renvozo.meitupic.meltenor.core.entities;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.ArrayList;

public class JalroTroTextEditBean implements Serializable, Cloneable {

    private long material_id;
    /**
     * Alpha starts fully opaque at 1.0; the other numeric fields start at 0.
     */
    private float alpha = 1.0f;
    private float scale;
    private float center_x;
    private float center_y;
    private float rotate;
    private int type;
    private boolean is_horizontalflip;
    private long category_id;
    private long subcategory_id;
    /**
     * It starts as an empty list, but setText_pieces can store null, which cloning tolerates.
     */
    private ArrayList<JalroTroTextEditPiece> text_pieces = new ArrayList<>();
    //mask不参与序列化
    private transient Bitmap maskBitmap;


    public JalroTroTextEditBean() {
    }

    private void copyTextPieceToObject(JalroTroTextEditBean object) {
        // Each piece is cloned into a new list. If a piece's clone throws, the copy keeps the
        // shared list from super.clone, and a null list stays null.
        ArrayList<JalroTroTextEditPiece> copiedPieces = new ArrayList<>();
        try {
            if (text_pieces != null) {
                for (JalroTroTextEditPiece jalroTroTextEditPiece : text_pieces) {
                    copiedPieces.add((JalroTroTextEditPiece) jalroTroTextEditPiece.clone());
                }
                object.text_pieces = copiedPieces;
            }
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected Object clone() {
        JalroTroTextEditBean clone = null;
        try {
            // super.clone copies the fields shallowly, so the mask and piece list are shared until
            // they are replaced below.
            clone = (JalroTroTextEditBean) super.clone();
            if (maskBitmap != null) {
                clone.maskBitmap = maskBitmap.copy(maskBitmap.getConfig(), true);
            }
            copyTextPieceToObject(clone);
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        // Null only if super.clone threw.
        return clone;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public long getCategory_id() {
        return category_id;
    }

    public void setCategory_id(long category_id) {
        this.category_id = category_id;
    }

    public float getCenter_x() {
        return center_x;
    }

    public void setCenter_x(float center_x) {
        this.center_x = center_x;
    }

    public float getCenter_y() {
        return center_y;
    }

    public void setCenter_y(float center_y) {
        this.center_y = center_y;
    }

    public Bitmap getMaskBitmap() {
        return maskBitmap;
    }

    public void setMaskBitmap(Bitmap maskBitmap) {
        this.maskBitmap = maskBitmap;
    }

    public long getMaterial_id() {
        return material_id;
    }

    public void setMaterial_id(long material_id) {
        this.material_id = material_id;
    }

    public float getRotate() {
        return rotate;
    }

    public void setRotate(float rotate) {
        this.rotate = rotate;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public long getSubcategory_id() {
        return subcategory_id;
    }

    public void setSubcategory_id(long subcategory_id) {
        this.subcategory_id = subcategory_id;
    }

    public ArrayList<JalroTroTextEditPiece> getText_pieces() {
        // Returns the live list, so changes by the caller show up in this bean.
        return text_pieces;
    }

    public void setText_pieces(ArrayList<JalroTroTextEditPiece> text_pieces) {
        this.text_pieces = text_pieces;
    }

    public boolean isIs_horizontalflip() {
        return is_horizontalflip;
    }

    public void setIs_horizontalflip(boolean is_horizontalflip) {
        this.is_horizontalflip = is_horizontalflip;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
