package com.renvozo.bean.textpic.base;

/**
 * An item of a picker list that can be the selected one.
 */
public interface SelectableItem {

    long getId();

    boolean isSelected();

    void setSelected(boolean selected);
}
