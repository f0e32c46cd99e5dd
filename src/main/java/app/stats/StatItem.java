/*
 * Holds one keyed statistic. initBuffer seeds a StringBuilder from value, subclasses change that
 * buffer in merge, and writeTo puts the buffer's text into a map under key when the item is
 * enabled and has content. report hands the item to the EditDetailReporter singleton. The buffer
 * starts null, so initBuffer or resetBuffer must run before it is used.
 */
package app.stats;

import android.text.TextUtils;

import java.util.Map;

import report2.EditDetailReporter;

public class StatItem {

    protected String key;
    protected String value;
    protected StringBuilder buffer;
    protected boolean enabled = true;

    public StatItem(String key) {
        this.key = key;
    }

    /**
     * This does nothing here; subclasses define how another item's value is combined into this
     * one.
     */
    public void merge(StatItem statItem) {

    }

    public StatItem(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public void report() {
        EditDetailReporter.getInstance().addEvent(this);
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    protected boolean hasContent() {
        return !TextUtils.isEmpty(buffer);
    }

    /**
     * Creates the buffer on first use and otherwise empties it in place.
     */
    protected void resetBuffer() {
        if (buffer == null) {
            buffer = new StringBuilder();
        } else if (!TextUtils.isEmpty(buffer)) {
            buffer.delete(0, buffer.length());
        }
    }

    protected void writeEntry(Map<String, String> extra) {
        extra.put(key, buffer.toString());
    }

    public void writeTo(Map<String, String> extra) {
        // An empty or null buffer writes nothing, so any earlier entry for this key in the map
        // stays as it was.
        if (enabled && hasContent()) {
            writeEntry(extra);
        }
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void initBuffer() {
        if (TextUtils.isEmpty(value)) {
            buffer = new StringBuilder();
        } else {
            buffer = new StringBuilder(value);
        }
    }
}
