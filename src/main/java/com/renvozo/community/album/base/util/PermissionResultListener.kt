/*
 * Receives the requested permission names with their grant results, matched index for index.
 */
package com.renvozo.community.album.base.util

interface PermissionResultListener {

    fun onPermissionResult(permissions: Array<String>, grantResults: IntArray)
}
