package ry;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * The phone's storage layout: a public folder (DCIM, Pictures) lies on the external storage, under
 * Environment.getExternalStorageDirectory(), as on a phone, so a picture saved there is inside the
 * app's file provider's external root. Robolectric's own puts the public folders in a folder apart
 * ("external-files", beside its external storage "external-cache"). Everything else is Robolectric's.
 */
@Implements(Environment.class)
public class PhoneStorage extends ShadowEnvironment {

    @Implementation
    protected static File getExternalStoragePublicDirectory(String type) {
        File dir = type == null ? getExternalStorageDirectory() : new File(getExternalStorageDirectory(), type);
        dir.mkdirs();
        return dir;
    }
}
