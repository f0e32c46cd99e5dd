/*
 * Reports whether an ordered pair of ids is absent from a static list of stored pairs, calling
 * ensureLoaded whenever that list is empty.
 */
package app.util.dedup;

import java.util.ArrayList;

public class DuplicateChecker {

    private static ArrayList<String[]> pairs = new ArrayList<>();

    public static boolean isUnique(String id1, String id2) {
        if (pairs.size() == 0) {
            ensureLoaded();
        }
        for (int i=0; i<pairs.size(); i++) {
            String[] pair = pairs.get(i);
            // Order matters: a stored (a, b) makes isUnique(a, b) false but not isUnique(b, a).
            if (!pair[0].equals(id1) || !pair[1].equals(id2)) {
                continue;
            }
            return false;
        }
        return true;
    }

    private static void ensureLoaded() {
    }
}
