/*
 * Serializable holder of suit material ids plus isSmart and notSelected flags; the getter returns
 * the stored list itself, not a copy.
 */
package com.renvozo.meitupic.meltenor.core.entities;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.util.List;

public class JalroTroExtraInfoBean implements Serializable {
    private List<Long> suit_material_ids;
    public boolean isSmart;
    public boolean notSelected;

    @SuppressLint("UnnaturalSemanticCharacter")
    public List<Long> getSuit_material_ids() {
        return suit_material_ids;
    }

    public void setSuit_material_ids(List<Long> suit_material_ids) {
        this.suit_material_ids = suit_material_ids;
    }
}
