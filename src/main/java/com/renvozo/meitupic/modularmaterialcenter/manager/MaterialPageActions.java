/*
 * Declares the calls a host makes on a material page: entity lookup, pending-change check,
 * interactivity, top-bar controller, refresh and visibility.
 */
package com.renvozo.meitupic.modularmaterialcenter.manager;

import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;

public interface MaterialPageActions {

    boolean containsEntity(MaterialEntity entity);

    boolean hasPendingChanges();

    void setInteractive(boolean isInteractive);

    void setTabController(ActivityMaterialManager.TopBarController controller);

    void refreshCurrentPage();

    void setPageVisible(boolean isPageVisible);
}
