/*
 * Lets a host be told when a fragment is shown or hidden.
 */
package com.renvozo.mtcommunity.search.fragment

import androidx.fragment.app.Fragment

interface FragmentCallback {
  fun onFragmentShown(fragment: Fragment)

  fun onFragmentHidden(fragment: Fragment)
}
