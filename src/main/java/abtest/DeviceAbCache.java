/*
 * Reduces the device identifier to a CRC32 checksum when built (the Android ID from Android 10 on,
 * the IMEI before it), and serves its passcode entries as cached JSON. The constructor stops
 * early, with no codes, when no modules are given or no identifier is found. getJsonStrings and
 * toString rebuild the JSON only while the dirty flag is set.
 */
package abtest;

import android.os.Build;
import android.text.TextUtils;

import com.renvozo.library.analytics.sdk.content.TeemoContext;
import com.renvozo.library.analytics.sdk.db.EventDeviceInfoHelper;

import java.util.ArrayList;
import java.util.zip.CRC32;

/**
 * Device passcode cache
 *
 */
class DeviceAbCache extends AbCacheBase {
    public DeviceAbCache(TeemoContext context, ABTestingSpec[] scopeModules) {
        this.dirty = true;
        if (scopeModules == null || scopeModules.length == 0) {
            return;
        }

        final long val = deviceIdChecksum(context);
        // A CRC32 value is never negative, so a negative result can only be the -1 sentinel for a
        // missing identifier.
        if (val < 0) {
            return;
        }
        // This is device ID col
        final int col = Math.abs((int) val) % 10000;

        final ArrayList<AbCodeEntry> matches = new ArrayList<AbCodeEntry>(scopeModules.length);
        if (scopeModules.length > 0) {
            ABTestingSpec module = scopeModules[0];
            throw null;
        }

        // Set last access and timeout
        codes = matches.toArray(new AbCodeEntry[matches.size()]);
        this.lastAccess = System.currentTimeMillis();
        this.timeout = 0;
        this.dirty = true;
    }

    private static long deviceIdChecksum(TeemoContext context) {
        String[] result = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            result = EventDeviceInfoHelper.getProcessesAndroidId(context);
        } else {
            result = EventDeviceInfoHelper.getProcessesIMEI(context);
        }

        // An empty or null first element means there is no identifier to hash, so -1 is returned
        // instead.
        if (TextUtils.isEmpty(result[0])) {
            return -1;
        }

        final CRC32 crc32 = new CRC32();
        crc32.update(result[0].getBytes());
        return crc32.getValue();
    }

    public String[] getJsonStrings() {
        if (this.dirty) {
            // The flag is cleared before rebuilding, so later calls reuse cachedStrings until an
            // access or reset sets it again.
            this.dirty = false;
            // Passing null as the server cache makes the last_access and timeout fields come from
            // this device cache.
            cachedStrings = buildJsonStrings(null, this);
        }

        return cachedStrings;
    }

    @Override
    public String toString() {
        if (this.dirty) {
            this.dirty = false;
            cachedStrings = buildJsonStrings(null, this);
        }

        // Only the full JSON is returned here; element 1 holds the broadcast copy without blocked
        // entries.
        return cachedStrings[0];
    }
}
