/*
 * Holds the passcodes assigned by the server, loaded from stored JSON or copied from a device
 * cache, and merges later server replies into them. mergeFromJson updates statuses, replaces the
 * code list and sets the session timeout, keeping the hit counts of codes that were already known.
 * getJsonStrings and toString first clear all counts when the session has expired, then rebuild
 * the cached JSON if anything changed.
 */
package abtest;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Server passcode cache
 *
 */
class ServerAbCache extends AbCacheBase {
    public ServerAbCache() {
    }

    /**
     * @param json The stored JSON for server passcodes
     * @return An initialized cache object, or null if empty or invalid
     */
    public static ServerAbCache fromJson(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }

        ServerAbCache cache = null;
        try {
            // Any parse failure, including a missing "ab_codes" array, is caught below and leaves
            // cache null, so callers get null for bad input.
            final JSONObject value = new JSONObject(json);

            final ServerAbCache parsed = new ServerAbCache();

            final JSONArray jsonEntries = value.getJSONArray("ab_codes");
            final int len = jsonEntries.length();
            final ArrayList<AbCodeEntry> entries = new ArrayList<AbCodeEntry>(len);
            for (int i = 0; i < len; i++) {
                // Entries are read in the stored format; an entry without an integer "code" comes
                // back null and is dropped without failing the whole load.
                AbCodeEntry entry = AbCodeEntry.fromJson(jsonEntries.getJSONObject(i), true);
                if (entry != null) {
                    entries.add(entry);
                }
            }

            parsed.codes = entries.toArray(new AbCodeEntry[entries.size()]);
            // The stored timeout is already in milliseconds, as buildJsonStrings writes it, so no
            // conversion is needed here.
            parsed.timeout = value.optInt("timeout", 0);
            // When no last access was stored, loading counts as an access, so the session starts
            // at load time.
            parsed.lastAccess = value.optLong("last_access", System.currentTimeMillis());
            // Set cached JSON to previous value, in case there are no updates
            parsed.cachedStrings[0] = json;
            parsed.dirty = true;
            cache = parsed;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cache;
    }

    /**
     * Set the server passcodes from known device matches
     *
     * @param deviceCache A device cache with matching passcodes
     */
    protected void copyFrom(DeviceAbCache deviceCache) {
        if (deviceCache == null || deviceCache.codes == null || deviceCache.codes.length <= 0) {
            return;
        }

        this.codes = new AbCodeEntry[deviceCache.codes.length];
        for (int i = 0; i < codes.length; i++) {
            // Fresh entries are made, so hits recorded later on this cache do not change the
            // device cache. lastRequest starts at 0, so the first isStaleHour call sees more than
            // an hour has passed and returns true.
            this.codes[i] = new AbCodeEntry(deviceCache.codes[i].getCode(),
                    deviceCache.codes[i].getCount(), deviceCache.codes[i].getStatus());
        }

        this.dirty = true;
    }

    public String[] getJsonStrings() {
        if (isExpired()) {
            // resetCodes sets the dirty flag, so an expired session is always followed by a
            // rebuild that writes zeroed counts.
            resetCodes();
        }
        if (this.dirty) {
            this.dirty = false;
            cachedStrings = buildJsonStrings(this, null);
        }

        return cachedStrings;
    }

    /**
     * Update passcode entry status and session timeout
     *
     * @param sessionJson An object with 'ab_codes' and optional 'session' timeout in seconds
     * @param when        Time received
     */
    public void mergeFromJson(JSONObject sessionJson, long when) {
        boolean wasIncluded = false;
        try {
            // The server list decides which codes remain and in what order; codes it leaves out
            // are dropped.
            final JSONArray serverCodes = sessionJson.getJSONArray("ab_codes");
            final int count = serverCodes.length();


            final ArrayList<AbCodeEntry> newCodes = new ArrayList<AbCodeEntry>(count);
            for (int i = 0; i < serverCodes.length(); i++) {
                final AbCodeEntry newEntry = AbCodeEntry.fromJson(serverCodes.getJSONObject(i), false);
                if (newEntry == null) {
                    continue;
                }

                wasIncluded = false;
                // Merge existing entries with new states
                if (this.codes != null && this.codes.length != 0) {
                    for (int c = 0; c < this.codes.length; c++) {
                        if (this.codes[c].getCode() == newEntry.getCode()) {
                            // Only the status is taken from the server for a known code; its count
                            // and last request time are kept.
                            this.codes[c].setStatus(newEntry.getStatus());

                            newCodes.add(this.codes[c]);
                            wasIncluded = true;
                            break;
                        }
                    }
                }

                if (!wasIncluded) {
                    newCodes.add(newEntry);
                }
            }

            this.codes = newCodes.toArray(new AbCodeEntry[newCodes.size()]);
            // The session value is in seconds, so 1800 becomes 1800000 ms; the cast to long comes
            // before the multiplication so large values cannot overflow int.
            this.timeout = (long)sessionJson.optInt("session", 0) * 1000;
            this.lastAccess = when;
        } catch (Exception jsonError) {
            jsonError.printStackTrace();
        }
        // This runs even after a parse error, in which case codes and timeout stay as they were
        // but the JSON is still rebuilt.
        this.dirty = true;
    }

    @Override
    public String toString() {
        if (isExpired()) {
            resetCodes();
        }
        if (this.dirty) {
            this.dirty = false;
            cachedStrings = buildJsonStrings(this, null);
        }

        // An expired session is reset first, so the returned full JSON never carries counts from a
        // past session.
        return cachedStrings[0];
    }
}
