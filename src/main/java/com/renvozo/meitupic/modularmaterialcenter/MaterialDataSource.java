/*
 * Extends the three-level expandable data model with material-specific operations. It runs a
 * ScrollAwareAdapter.LoadTask and returns its typed result, reports availability, looks up a
 * material by module id and id array, and accepts a catalog.
 */
package com.renvozo.meitupic.modularmaterialcenter;

import androidx.annotation.NonNull;

import com.renvozo.meitupic.meltenor.core.baseentities.ModuleCatalog;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;

public interface MaterialDataSource<GroupEntity, ChildEntity, SubChildEntity> extends ExpandableDataSource<GroupEntity,ChildEntity,SubChildEntity> {
    <ResultType> ResultType execute(@NonNull ScrollAwareAdapter.LoadTask<ResultType> task);
    boolean isAvailable();
    MaterialEntity findMaterial(long moduleId, int[] idArray);
    void setCallback(ModuleCatalog catalog);
}
