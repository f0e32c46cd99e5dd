/*
 * Builds a stat group with three ReplaceStatItem children that start with null values, so merging
 * into any of them keeps the last non-empty value. The getters return the same objects held in
 * children, so changes made through them reach the group's writes.
 */
package app.stats;

public class FixedStatGroup extends StatGroup {

    private StatItem firstItem;
    private StatItem secondItem;
    private StatItem thirdItem;

    public FixedStatGroup() {
        super("020050030200500402005005");
        firstItem = new ReplaceStatItem("02005003", null);
        secondItem = new ReplaceStatItem("02005004", null);
        thirdItem = new ReplaceStatItem("02005005", null);

        children.add(firstItem);
        children.add(secondItem);
        children.add(thirdItem);
    }

    public StatItem getFirstItem() {
        return firstItem;
    }

    public StatItem getThirdItem() {
        return thirdItem;
    }

    public StatItem getSecondItem() {
        return secondItem;
    }
}
