/*
 * Stand-in for androidx.databinding:databinding-runtime, which only Google's repository serves:
 * own code written from the app's callers, with only the members they use.
 */
package androidx.databinding;

/** Holder of binding adapters handed to the binding classes; the app's bindings need none. */
public interface DataBindingComponent {
}
