package com.renvozo.meitupic.modularembellish.filter;

import androidx.recyclerview.widget.RecyclerView;

import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Reports the materials the filter list has shown, each once for the bound category. It listens
 * to the list's scrolling.
 */
public class MaterialExposureReporter extends RecyclerView.OnScrollListener {
    private final Set<Long> reported = new HashSet<>();

    public void bindCategory(long categoryId) {
        reported.clear();
    }

    public void reportMaterials(long categoryId, List<?> items) {
        for (Object item : items) {
            if (item instanceof MaterialEntity && reported.add(((MaterialEntity) item).getMaterialId())) {
                EventReporter.onEvent("material_show", String.valueOf(categoryId),
                        String.valueOf(((MaterialEntity) item).getMaterialId()));
            }
        }
    }
}
