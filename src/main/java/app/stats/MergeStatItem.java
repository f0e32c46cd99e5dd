package app.stats;

import android.text.TextUtils;

public class MergeStatItem extends StatItem {

    public MergeStatItem(String key) {
        super(key);
    }

    public MergeStatItem(String key, String value) {
        super(key, value);
    }

    @Override
    public void merge(StatItem statItem) {
        if (TextUtils.isEmpty(statItem.getValue())) {
            return;
        }

        if (TextUtils.isEmpty(buffer)) {
            buffer.append(statItem.getValue());
        } else {
            if (!TextUtils.isEmpty(statItem.getValue())) {
                buffer.append("\u0007").append(statItem.getValue());
            }
        }
    }

}
