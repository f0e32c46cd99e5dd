package com.renvozo.meitupic.meltenor.module;

import com.renvozo.library.application.BaseApplication;

import java.io.File;

/**
 * Where the model modules live: one folder under the app's files folder, a subfolder per module
 * (see ModuleEnum) and the shared 3D face models.
 */
public final class ModulePaths {

    public static final String rootPath = new File(BaseApplication.getApplication().getFilesDir(), "modules").getAbsolutePath();

    private ModulePaths() {
    }
}
