/*
 * Activity that hosts a single fragment of type T in android.R.id.content and lets it handle back
 * presses first. A fragment restored by the fragment manager is reused instead of adding a second
 * one.
 */
package com.renvozo.community.ui.base

import android.os.Bundle

abstract class CommunityContainerActivity<T : CommunityBaseFragment> : CommunityBaseActivity() {

    private var currentFragment: T? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reuse a content fragment restored by the fragment manager, otherwise add a new one
        currentFragment = supportFragmentManager.findFragmentById(android.R.id.content) as? T
        if (currentFragment == null) {
            currentFragment = createContentFragment()
            // commit is asynchronous, so the fragment is not yet attached when onCreate returns.
            supportFragmentManager.beginTransaction().add(android.R.id.content, currentFragment!!)
                .commit()
        }
    }

    override fun onBackPressed() {
        // A null fragment and a false answer both lead to the default back handling.
        if (currentFragment?.onBackPressed() != true) {
            super.onBackPressed()
        }
    }

    abstract fun createContentFragment(): T
}
