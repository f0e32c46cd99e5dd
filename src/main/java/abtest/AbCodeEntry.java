package abtest;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Single passcode
 *
 */
class AbCodeEntry {
    private int code;
    private int count;
    /**
     * Status defaults to 1; 5 means blocked.
     */
    private int status = 1;
    private long lastRequest = 0;


    private AbCodeEntry() {
    }

    protected AbCodeEntry(int c, int n, int s) {
        code = c;
        count = n;
        status = s;
    }

    /**
     * @param   codeJson A [partial] JSON representation of a passcode
     * @param   fromStorage True for the stored format ("code", "count", "lr"), false for the "ab_code"/"hit_count" format
     * @return  The equivalent passcode object, or null if invalid
     */
    public static AbCodeEntry fromJson(JSONObject codeJson, final boolean fromStorage) {
        AbCodeEntry entry;

        try {
            entry = new AbCodeEntry();

            // Status uses the same key in both formats and defaults to 1.
            entry.status = codeJson.optInt("status", 1);

            if (fromStorage) {
                // A missing or non-integer code throws, so fromJson returns null; the other fields
                // fall back to defaults.
                entry.code = codeJson.getInt("code");
                entry.count = codeJson.optInt("count", 0);
                entry.lastRequest = codeJson.optLong("lr", 0L);
            } else {
                entry.code = codeJson.getInt("ab_code");
                entry.count = codeJson.optInt("hit_count", 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return entry;
    }

    public void writeTo(JSONStringer pStringer) {
        try {
            // Always writes the stored format, so the output reads back with fromStorage true.
            pStringer.object().key("code").value(code).key("count").value(count).key("status").value(status).key("lr").value(lastRequest).endObject();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * @return True if time since last update is more than an hour, or an hour boundary was passed
     */
    public boolean isStaleHour() {
        // Returning true also sets lastRequest to now, so later calls within the same hour return
        // false.
        final long now = System.currentTimeMillis();

        // Update if more than an hour has passed since last update
        final long diff = Math.abs(now - lastRequest);
        // The absolute difference means a lastRequest in the future also counts. 1000*60*60 is
        // 3600000 ms.
        if (diff > (1000 * 60 * 60)) {
            lastRequest = now;
            return true;
        } else {
            // If we're passed the current hour's boundary, update
            int nHour = (int)((now % (1000 * 60 * 60 * 24)) / (1000 * 60 * 60));
            // Hour of day in UTC from epoch milliseconds. lastRequest at 09:50 and now at 10:10
            // are only 20 minutes apart but give hours 9 and 10, so this returns true.
            int lHour = (int)((lastRequest % (1000 * 60 * 60 * 24)) / (1000 * 60 * 60));
            if (nHour != lHour) {
                lastRequest = now;
                return true;
            }
        }

        return false;
    }

    public int getCount() {
        return count;
    }

    public int getStatus() {
        return status;
    }

    public int getCode() {
        return code;
    }

    public void incrementCount() {
        this.count += 1;
    }

    public boolean isBlocked() {
        return this.status == 5;
    }

    /**
     * Clear counts and access time
     */
    public void reset() {
        // Code and status are kept.
        count = 0;
        lastRequest = 0L;
    }

    /**
     * Set entry's status
     *
     * @param status New status (5 == blocked)
     */
    public void setStatus(int status) {
        this.status = status;
    }
}
