/*
 * Forms a tree of stat items. merge, writeTo and initBuffer forward to each child in list order,
 * so a group writes every enabled child that has content into one shared map. The group's own
 * enabled flag is not checked in writeTo.
 */
package app.stats;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StatGroup extends StatItem {

    protected List<StatItem> children = new ArrayList<>();

    public StatGroup(String key) {
        super(key, null);
    }

    @Override
    public void merge(StatItem statItem) {
        // Children are merged pairwise by position, and only when both groups have the same number
        // of children. Otherwise nothing is merged.
        if (statItem instanceof StatGroup && children.size() == ((StatGroup) statItem).getChildren().size()) {

            List<StatItem> peers = ((StatGroup) statItem).getChildren();
            for (int i = 0; i < children.size(); ++i) {
                children.get(i).merge(peers.get(i));
            }
        }
    }

    @Override
    public void writeTo(Map<String, String> extra) {
        for (StatItem item : children) {
            item.writeTo(extra);
        }
    }

    @Override
    public void initBuffer() {
        for (StatItem item : children) {
            item.initBuffer();
        }
    }

    public List<StatItem> getChildren() {
        return children;
    }
}
