/*
 * Adds the JSON "next_cursor" paging token to a sub-module. onCopy runs the parent copy first,
 * then takes the cursor only from another CursorModuleEntity, leaving it unchanged for any other
 * source.
 */
package com.renvozo.meitupic.meltenor.core.baseentities.bean;

import com.google.gson.annotations.SerializedName;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubModuleEntity;

public class CursorModuleEntity extends SubModuleEntity {
    @SerializedName("next_cursor")
    private String nextCursor;

    public String getNextCursor() {
        return nextCursor;
    }

    public void setNextCursor(String nextCursor) {
        this.nextCursor = nextCursor;
    }

    @Override public void onCopy(Object source) {
        super.onCopy(source);
        if(source instanceof CursorModuleEntity){
            setNextCursor(((CursorModuleEntity) source).getNextCursor());
        }
    }
}
