/*
 * Contract a host implements to give result fragments a shared view model and load-finished
 * callbacks.
 */
package com.renvozo.mtcommunity.search.fragment

import feedback.ProgressFragment

interface SearchFragmentHost {
    fun getViewModel(): SearchViewModel?
    fun onListRefreshed(fragment: ProgressFragment)
    fun onListLoadFinished(fragment: ProgressFragment)

}
