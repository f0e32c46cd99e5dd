/*
 * Holds one filter's settings: a type, an index, material, category and subcategory ids, an alpha
 * and a beauty value. Each field is a primitive, so the copy that clone makes shares no state with
 * the source. FormulaInfoBean clones each filter this way when it deep-copies its list.
 */
package com.renvozo.album2.picker;

import java.io.Serializable;

public class FilterBean implements Serializable, Cloneable {

    private int type;
    private int random_index;
    private long material_id;
    private long category_id;
    private long subcategory_id;
    private int filter_alpha;
    private int beauty_value;

    /**
     * The class implements Cloneable, so super.clone does not throw here and the catch branch that
     * would return null is not reached. The field-by-field copy is already a full copy because no
     * field refers to another object.
     */
    @Override
    public Object clone() {
        FilterBean filterBean = null;
        try {
            filterBean = (FilterBean) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return filterBean;
    }

    public int getBeauty_value() {
        return beauty_value;
    }

    public long getCategory_id() {
        return category_id;
    }

    public int getFilter_alpha() {
        return filter_alpha;
    }

    public long getMaterial_id() {
        return material_id;
    }

    public int getRandom_index() {
        return random_index;
    }

    public long getSubcategory_id() {
        return subcategory_id;
    }

    public int getType() {
        return type;
    }

    public void setBeauty_value(int beauty_value) {
        this.beauty_value = beauty_value;
    }

    public void setCategory_id(long category_id) {
        this.category_id = category_id;
    }

    public void setFilter_alpha(int filter_alpha) {
        this.filter_alpha = filter_alpha;
    }

    public void setMaterial_id(long material_id) {
        this.material_id = material_id;
    }

    public void setRandom_index(int random_index) {
        this.random_index = random_index;
    }

    public void setSubcategory_id(long subcategory_id) {
        this.subcategory_id = subcategory_id;
    }

    public void setType(int type) {
        this.type = type;
    }

}
