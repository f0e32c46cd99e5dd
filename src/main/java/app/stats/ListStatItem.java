package app.stats;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ListStatItem extends StatItem {

    protected List<String> values;
    protected final List<String> items = new ArrayList<>();

    public ListStatItem(String key) {
        super(key, null);
    }

    @Override
    public void merge(StatItem statItem) {
        if (statItem instanceof ListStatItem) {
            values.addAll(((ListStatItem) statItem).items);
        }
    }

    @Override
    protected boolean hasContent() {
        return values != null && !values.isEmpty();
    }

    @Override
    protected void writeEntry(Map<String, String> extra) {
        if (values.isEmpty()) {
            return;
        }

        for (String val : values) {
            buffer.append(val).append("\u0007");
        }

        buffer.delete(buffer.length() - 1, buffer.length());

        extra.put(key, buffer.toString());
    }

    @Override
    public void initBuffer() {
        if (values == null) {
            values = new ArrayList<>();
        } else {
            values.clear();
        }

        resetBuffer();
        values.addAll(items);
    }

    public void addValue(int num) {
        if (num != 0) {
            items.add(String.valueOf(num));
        }
    }

    public List<String> getItems() {
        return items;
    }
}
