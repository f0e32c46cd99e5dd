/*
 * Checks that the receiver is declared in the manifest and handles its action; getReceiverInfo
 * throws NameNotFoundException for a component that is not declared, which fails the test.
 */
package com.mt;

import static org.junit.Assert.assertEquals;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DdReceiverTest {

    @Test
    public void isDeclaredAndReceives() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ActivityInfo info = context.getPackageManager().getReceiverInfo(new ComponentName(context, DdReceiver.class), 0);
        assertEquals(DdReceiver.class.getName(), info.name);
        // There is no assertion after this call: the test passes as long as onReceive returns
        // without throwing.
        new DdReceiver().onReceive(context, new Intent("com.mt.DD"));
    }
}
