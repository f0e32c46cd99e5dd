/*
 * Builds module groups over model modules and checks allModulesUsable as the modules are installed
 * on disk and deleted. A group is usable only once each of its modules has a file in its module
 * path; a group built with no modules is never usable and contains nothing.
 */
package com.renvozo.meitupic.meltenor.module;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renvozo.library.application.BaseApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;

/** A tool's module group is ready once every model module it needs is on disk. */
@RunWith(RobolectricTestRunner.class)
public class ModuleGroupTest {

    @Before
    public void setUp() {
        // Module paths are resolved through the shared application, so it is registered first.
        BaseApplication.setApplication(RuntimeEnvironment.getApplication());
    }

    /**
     * Makes the module's folder, accepting one that already exists, and puts a model.bin file in
     * it.
     */
    private static void install(ModuleEnum module) throws IOException {
        File dir = new File(module.getModulePath());
        assertTrue(dir.mkdirs() || dir.isDirectory());
        // createNewFile returns false if the file is already there, so a leftover file fails the
        // test.
        assertTrue(new File(dir, "model.bin").createNewFile());
    }

    @Test
    public void groupIsUsableOnlyWhenEveryModuleIsInstalled() throws IOException {
        // The group is built with null as its first argument and two modules it needs.
        ModuleGroup group = new ModuleGroup(null, new ModuleEnum[]{ModuleEnum.MODULE_BODY, ModuleEnum.MODULE_HAIR});
        assertFalse(group.allModulesUsable());

        install(ModuleEnum.MODULE_BODY);
        // One of the two modules is installed, which is still not enough.
        assertFalse(group.allModulesUsable());

        install(ModuleEnum.MODULE_HAIR);
        assertTrue(group.allModulesUsable());

        // Deleting the hair module makes the group unusable again.
        ModuleEnum.MODULE_HAIR.delete();
        assertFalse(group.allModulesUsable());
    }

    @Test
    public void groupWithoutModulesIsNeverUsable() {
        // A null module array: the group is not usable and contains no module.
        ModuleGroup group = new ModuleGroup(null, null);
        assertFalse(group.allModulesUsable());
        assertFalse(group.containsModule(ModuleEnum.MODULE_BODY));
    }
}
