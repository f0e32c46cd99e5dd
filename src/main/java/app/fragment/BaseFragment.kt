/*
 * Base fragment that reads a display tag from its arguments bundle in onCreate, falling back to
 * TAG when the key is absent.
 */
package app.fragment

import android.os.Bundle
import androidx.fragment.app.Fragment

open class BaseFragment : Fragment() {
    companion object {
        const val FRAGMENT_INTENT_PUT_SHOW_TAG = "fragment_intent_put_show_tag"
        const val TAG = "BaseFragment"
    }

    /**
     * Assigned only when arguments exist; because it is lateinit, reading it without them throws.
     */
    lateinit var showTag: String
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            showTag = it.getString(FRAGMENT_INTENT_PUT_SHOW_TAG, TAG)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
