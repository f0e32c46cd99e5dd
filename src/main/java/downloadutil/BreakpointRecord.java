package downloadutil;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where a resumable download stands, per URL: the file size and the bytes written so far, kept in
 * the "download_breakpoints" preferences as {"filesize": n, "write": m}. A request that is not
 * resumable (no resume context) keeps no record: its download starts at the first byte.
 */
public class BreakpointRecord {

    private final SharedPreferences preferences;

    public BreakpointRecord(Context context) {
        this.preferences = context == null ? null : context.getSharedPreferences("download_breakpoints", Context.MODE_PRIVATE);
    }

    @Nullable
    public JSONObject query(String url) {
        String text = preferences == null ? null : preferences.getString(url, null);
        if (text == null) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    public void insert(String url, long fileSize, long written) {
        update(url, fileSize, written);
    }

    public void update(String url, long fileSize, long written) {
        if (preferences == null) {
            return;
        }
        JSONObject record = new JSONObject();
        try {
            record.put("filesize", fileSize);
            record.put("write", written);
        } catch (JSONException e) {
            return;
        }
        preferences.edit().putString(url, record.toString()).apply();
    }

    public void delete(String url) {
        if (preferences != null) {
            preferences.edit().remove(url).apply();
        }
    }

    public void close() {
    }
}
