/*
 * Describes one top-level module: its id, its name and the sub-modules it contains. The sub-module
 * list is final and created empty, so callers fill it through getSubModules, and ModuleCatalog's
 * lookups walk it to find sub-modules by id.
 */
package com.renvozo.meitupic.meltenor.core.baseentities;

import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubModuleEntity;

import java.util.ArrayList;
import java.util.List;

public class ModuleEntry {

    /**
     * 一级模块ID
     */
    private long moduleId;

    /**
     * 一级模块名称
     */
    private String name;

    /**
     * 包含二级模块
     */
    private final List<SubModuleEntity> subModules = new ArrayList<SubModuleEntity>();

    public long getModuleId() {
        return moduleId;
    }

    public String getName() {
        return name;
    }

    public List<SubModuleEntity> getSubModules() {
        return subModules;
    }

    public void setModuleId(long moduleId) {
        this.moduleId = moduleId;
    }

    public void setName(String name) {
        this.name = name;
    }
}
