/*
 * Groups two SetStatItem children and exposes their item sets directly. Ids added through getIdSet
 * or getAltIdSet go straight into the sets that the children's initBuffer and merge read.
 */
package app.stats;

import java.util.HashSet;

public class SetStatGroup extends StatGroup {

    protected HashSet<String> idSet;
    protected HashSet<String> altIdSet;

    public SetStatGroup() {
        super("02009020");
        SetStatItem idItem = new SetStatItem("02009020");
        SetStatItem altIdItem = new SetStatItem("02009021");

        children.add(idItem);
        children.add(altIdItem);

        idSet = idItem.getItems();
        altIdSet = altIdItem.getItems();
    }

    public HashSet<String> getIdSet() {
        return idSet;
    }

    public HashSet<String> getAltIdSet() {
        return altIdSet;
    }
}
