/*
 * Callback that holds its target weakly, so onAction calls onTargetReady only while the target has
 * not been collected.
 */
package album.share

import java.lang.ref.WeakReference

abstract class WeakCallback<T>(target: T) : ActionCallback {
    private val reference: WeakReference<T> = WeakReference(target)

    final override fun onAction() {
        val target = reference.get()
        if (target != null) {
            onTargetReady(target)
        }
    }

    abstract fun onTargetReady(target: T)
}
