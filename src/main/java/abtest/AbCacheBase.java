package abtest;

import android.util.SparseBooleanArray;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * Base class for AB test caches
 *
 */
abstract class AbCacheBase {

    /* JSON version for AB codes */
    protected final String version = "4.6.1";

    /* "Dirty" flag to set whenever we change anything */
    protected boolean dirty = true;

    /* Cached JSON strings */
    protected String[] cachedStrings = new String[2];

    /* Entries */
    protected AbCodeEntry[] codes = null;

    /* Session-tracking */
    protected long lastAccess = 0;
    protected long timeout = 0;

    /**
     * Builds the full JSON and the broadcast JSON (without blocked entries)
     * from the given caches.
     */
    protected static String[] buildJsonStrings(final ServerAbCache serverEntries, final DeviceAbCache deviceEntries) {
        // Both stringers are built in lockstep. Slot 0 holds the full JSON with blocked entries,
        // and slot 1 holds the broadcast JSON without them; both get the same session fields.
        JSONStringer fullStringer = new JSONStringer();
        JSONStringer broadcastStringer = new JSONStringer();

        String[] jsonStrings = new String[2];

        try {
            fullStringer.object().key("ab_codes").array();
            broadcastStringer.object().key("ab_codes").array();

            // Server entries are written before device entries. A null cache or a null codes array
            // adds nothing, and "ab_codes" is still written as an empty array.
            if (serverEntries != null && serverEntries.codes != null) {
                for (int i = 0; i < serverEntries.codes.length; i++) {
                    serverEntries.codes[i].writeTo(fullStringer);
                    if (!serverEntries.codes[i].isBlocked()) {
                        //Skip blocked entries in broadcast
                        serverEntries.codes[i].writeTo(broadcastStringer);
                    }
                }
            }

            if (deviceEntries != null && deviceEntries.codes != null) {
                for (int i = 0; i < deviceEntries.codes.length; i++) {
                    deviceEntries.codes[i].writeTo(fullStringer);
                    if (!deviceEntries.codes[i].isBlocked()) {
                        //Skip blocked entries in broadcast
                        deviceEntries.codes[i].writeTo(broadcastStringer);
                    }
                }
            }

            fullStringer.endArray();
            broadcastStringer.endArray();

            // Session fields come from the server cache when one is given, otherwise from the
            // device cache. With both null the object holds only "ab_codes".
            if (serverEntries != null) {
                fullStringer.key("last_access").value(serverEntries.lastAccess);
                fullStringer.key("timeout").value(serverEntries.timeout);
                fullStringer.key("version").value("4.6.1");

                broadcastStringer.key("last_access").value(serverEntries.lastAccess);
                broadcastStringer.key("timeout").value(serverEntries.timeout);
                broadcastStringer.key("version").value("4.6.1");
            } else if (deviceEntries != null) {
                fullStringer.key("last_access").value(deviceEntries.lastAccess);
                fullStringer.key("timeout").value(deviceEntries.timeout);
                fullStringer.key("version").value("4.6.1");

                broadcastStringer.key("last_access").value(deviceEntries.lastAccess);
                broadcastStringer.key("timeout").value(deviceEntries.timeout);
                broadcastStringer.key("version").value("4.6.1");
            }

            fullStringer.endObject();
            broadcastStringer.endObject();

            jsonStrings[0] = fullStringer.toString();
            jsonStrings[1] = broadcastStringer.toString();
        } catch (JSONException e) {
            // Both slots are assigned only at the end, so on a JSON error the returned array holds
            // two nulls.
            e.printStackTrace();
        }

        return jsonStrings;
    }

    /**
     * @return true if a session timeout is set, false otherwise
     */
    public boolean hasTimeout() {
        // A timeout of zero or less means the session never expires.
        return timeout > 0;
    }

    /**
     * Record a hit on the first matching code; the codes in passCodes are checked before passCode
     *
     * @param passCodes   Codes to look for first
     * @param passCode    Fallback code
     * @param outPassCode Array to hold the matched code (null to ignore)
     * @return Boolean array: [0] A code matched, [1] First hit on an unblocked code,
     * [2] A code matched or the session was reset, [3] Hour boundary passed for an unblocked code
     */
    public boolean[] recordAccess(int[] passCodes, int passCode, int[] outPassCode) {
        // A local array lets the loops below write the match without checks; the caller then never
        // sees which code matched.
        if (outPassCode == null || outPassCode.length < 1) {
            outPassCode = new int[]{passCode};
        }

        // With no codes all four flags are false, a session reset is not reported and lastAccess
        // is left as it was.
        if (codes == null || codes.length == 0) {
            return new boolean[4];
        }

        // See if we need to reset this session based on a time-out
        boolean sessionReset;
        // Expiry is checked before matching, so counts are cleared first and a hit right after
        // expiry counts as a first hit. Otherwise each call refreshes lastAccess and extends the
        // session.
        if (isExpired()) {
            resetCodes();
            sessionReset = true;
        } else {
            lastAccess = System.currentTimeMillis();
            dirty = true;
            sessionReset = false;
        }

        // passCodes must not be null. The first match in passCodes order wins, and only that one
        // entry is counted per call.
        for (int i = 0; i < passCodes.length; i++) {
            for (int k = 0; k < codes.length; k++) {
                if (codes[k].getCode() == passCodes[i]) {
                    codes[k].incrementCount();
                    outPassCode[0] = passCodes[i];

                    // Blocked entries are still counted but report no first hit. isStaleHour is
                    // not called for them, so their lastRequest does not advance.
                    if (codes[k].isBlocked()) {
                        return new boolean[]{true, false, true, false};
                    }

                    // Return as soon as we've found a match, no point in continuing
                    return new boolean[]{true, codes[k].getCount() == 1, true, codes[k].isStaleHour()};
                }
            }
        }

        // None of the given codes matched, try the fallback code
        for (int i = 0; i < codes.length; i++) {
            if (codes[i].getCode() == passCode) {
                codes[i].incrementCount();
                outPassCode[0] = passCode;

                if (codes[i].isBlocked()) {
                    return new boolean[]{true, false, true, false};
                }

                return new boolean[]{true, codes[i].getCount() == 1, true, codes[i].isStaleHour()};
            }
        }

        // With no match, slot 2 reports only whether the session was reset.
        return new boolean[]{false, false, sessionReset, false};
    }

    /**
     * @return True if a timeout is set and has passed since the last access
     */
    public boolean isExpired() {
        // Times are in milliseconds. With timeout 1800000 the session expires once more than 30
        // minutes pass without access. A clock set back gives a negative difference and never
        // expires.
        return timeout > 0 && (System.currentTimeMillis() - lastAccess) > timeout;
    }

    /**
     * Reset all passcode entries
     */
    public void resetCodes() {
        // Codes and statuses are kept; only counts and last-request times are cleared. lastAccess
        // is set to now so a fresh session starts.
        if (codes != null) {
            for (AbCodeEntry entry : codes) {
                entry.reset();
            }
        }

        lastAccess = System.currentTimeMillis();
        dirty = true;
    }

    /**
     * @param uidMatches  Passcode hit-map
     * @param hits        Receives unblocked codes hit for the first time (may be null)
     * @param broadcasted Receives unblocked codes that passed an hour boundary (may be null)
     * @return true if any code was hit or the session was reset
     */
    public boolean applyHits(final SparseBooleanArray uidMatches, final ArrayList<Integer> hits, final ArrayList<Integer> broadcasted) {

        /* Only apply if we have some passcodes */
        if (codes == null || codes.length == 0) {
            return false;
        }

        // Null output lists are replaced by local ones so the additions below need no checks.
        final ArrayList<Integer> myHits;
        if (hits != null) {
            myHits = hits;
        } else {
            myHits = new ArrayList<Integer>();
        }

        final ArrayList<Integer> broadcastEntries;
        if (broadcasted != null) {
            broadcastEntries = broadcasted;
        } else {
            broadcastEntries = new ArrayList<Integer>();
        }

        // Reset if session has expired
        boolean hasHits = false;
        // An expired session counts as a change even when no code matches, so the caller gets
        // true.
        if (isExpired()) {
            hasHits = true;
            resetCodes();
        } else {
            lastAccess = System.currentTimeMillis();
            dirty = true;
        }

        // Add matching codes
        for (int i = 0; i < codes.length; i++) {
            // Unlike recordAccess, every code found in the map is counted, not just the first.
            // uidMatches must not be null, and a missing key reads as false.
            if (uidMatches.get(codes[i].getCode())) {
                codes[i].incrementCount();
                if (!codes[i].isBlocked()) {
                    if (codes[i].getCount() == 1) {
                        myHits.add(codes[i].getCode());
                    }

                    // isStaleHour also moves lastRequest to now, so a code is reported at most
                    // once per hour boundary.
                    if (codes[i].isStaleHour()) {
                        broadcastEntries.add(codes[i].getCode());
                    }
                }

                hasHits = true;
            }
        }

        return hasHits;
    }


    /**
     * Update last access time for session tracking
     */
    public void touch() {
        // Marks dirty so the next JSON build carries the new lastAccess.
        lastAccess = System.currentTimeMillis();
        dirty = true;
    }

}
