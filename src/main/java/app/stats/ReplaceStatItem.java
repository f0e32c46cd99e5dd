/*
 * Keeps only the most recent non-empty value. merge clears the buffer and writes the other item's
 * value, while an empty or null value leaves the buffer untouched.
 */
package app.stats;

import android.text.TextUtils;

public class ReplaceStatItem extends StatItem {

    public ReplaceStatItem(String key, String value) {
        super(key, value);
    }

    @Override
    public void merge(StatItem statItem) {
        if (TextUtils.isEmpty(statItem.getValue())) {
            return;
        }
        resetBuffer();
        buffer.append(statItem.getValue());
    }
}
