/*
 * Keeps a stack of integer codes and turns it into two flags when flushed. The first flag is set
 * if any positive code is on the stack, the second if a -1 is. Each flag becomes a ReplaceStatItem
 * with value "ok", or null if unset, and the group is then reported.
 */
package app.stats;

import java.util.Stack;

public class StackStatGroup extends StatGroup {

    private String altKey;
    private Stack<Integer> stack = new Stack<>();

    public StackStatGroup(String key, String altKey) {
        super(key);
        this.altKey = altKey;
    }

    public void push(int code) {
        // A non-negative code replaces a non-negative code on top
        if (code >= 0 && !stack.isEmpty() && stack.peek() >= 0) {
            stack.pop();
        }

        // Pushing 3, then -1, then 5 leaves [3, -1, 5], because the negative top stops the
        // replacement. Pushing 3 and then 5 leaves only [5].
        stack.add(code);

    }

    public void flush() {

        boolean hasOk = false;
        boolean hasCanceled = false;
        // A code of 0 sets neither flag, and the loop stops early once both flags are found.
        for (int code : stack) {
            if (code > 0) {
                hasOk = true;
            } else if (code == -1) {
                hasCanceled = true;
            }
            
            if (hasOk && hasCanceled) {
                break;
            }
        }

        // Children are rebuilt on each flush, but the stack itself is not cleared here.
        children.clear();
        ReplaceStatItem entry = new ReplaceStatItem(key, hasOk ? "ok" : null);
        children.add(entry);

        ReplaceStatItem altEntry = new ReplaceStatItem(altKey, hasCanceled ? "ok" : null);
        children.add(altEntry);

        report();
    }

    public void pop() {
        if (!stack.isEmpty()) {
            stack.pop();
        }
    }

}
