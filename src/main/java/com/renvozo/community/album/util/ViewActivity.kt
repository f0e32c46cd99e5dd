package com.renvozo.community.album.util

import android.view.View
import androidx.fragment.app.FragmentActivity
import com.renvozo.community.album.base.extension.ContextExtension

/**
 * The FragmentActivity this view is shown in, through any context wrappers; null for a view of
 * another context.
 */
fun View.findActivityFromView(): FragmentActivity? = ContextExtension.run { context.findFragmentActivity() }
