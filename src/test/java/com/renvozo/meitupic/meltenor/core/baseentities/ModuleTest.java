package com.renvozo.meitupic.meltenor.core.baseentities;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The material center's top-level modules. */
@RunWith(RobolectricTestRunner.class)
public class ModuleTest {

    /** Modules come in their sort order; those sharing a sort value keep their declared order. */
    @Test
    public void allModulesBySortAreOrderedBySortValue() {
        assertEquals(Arrays.asList(Module.BEAUTIFY_PIC, Module.BEAUTIFY_FACE, Module.VIDEO_EDIT, Module.PUZZLE,
                Module.CAMERA, Module.MENGQIQI_CAMERA), Module.getAllModuleBySort());
    }
}
