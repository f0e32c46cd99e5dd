/*
 * A String comparator that pins two marker strings to the ends of a sort and orders every other
 * string with String.compareTo.
 */
package mobilecode;

import java.util.Comparator;

/**
 * 比较器："@" 排在最前，"#" 排在最后，其余按字典序。
 */
public class MobileCodeComparator implements Comparator<String> {

    @Override
    public int compare(String lhs, String rhs) {
        // Equality is tested first so compare("@", "@") gives 0; a null lhs throws
        // NullPointerException.
        if (lhs.equals(rhs)) {
            return 0;
        } else if (lhs.equals("@") || rhs.equals("#")) {
            return -1;
        } else if (lhs.equals("#") || rhs.equals("@")) {
            return 1;
        } else {
            return lhs.compareTo(rhs);
        }
    }

}
