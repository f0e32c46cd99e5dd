package app.stats;

import android.text.TextUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class SetStatItem extends StatItem {

    protected HashSet<String> seen;
    protected final HashSet<String> items = new HashSet<>();

    public SetStatItem(String key) {
        super(key, null);
    }

    private void appendUnique(Set<String> items) {
        boolean first = false;
        for (Iterator<String> iterator = items.iterator(); iterator.hasNext(); ) {
            String id = iterator.next();
            if (seen.contains(id)) {
                iterator.remove();
            } else {
                seen.add(id);

                if (first) {
                    buffer.append("\u0007");
                    buffer.append(id);
                } else {

                    if (!TextUtils.isEmpty(buffer)) {
                        buffer.append("\u0007");
                    }

                    buffer.append(id);

                    first = true;
                }
            }
        }
    }

    @Override
    public void merge(StatItem statItem) {
        if (statItem instanceof SetStatItem) {
            appendUnique(((SetStatItem) statItem).getItems());
        }
    }

    @Override
    public void initBuffer() {
        if (seen == null) {
            seen = new HashSet<>();
        } else {
            seen.clear();
        }
        
        resetBuffer();
        appendUnique(items);
    }

    public HashSet<String> getItems() {
        return items;
    }

}
