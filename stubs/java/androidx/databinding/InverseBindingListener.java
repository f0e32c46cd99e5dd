/*
 * Stand-in for androidx.databinding:databinding-runtime, which only Google's repository serves:
 * own code written from the app's callers, with only the members they use.
 */
package androidx.databinding;

/** Told when a two-way bound view attribute changed. */
public interface InverseBindingListener {
  void onChange();
}
