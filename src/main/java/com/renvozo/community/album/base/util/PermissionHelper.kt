/*
 * Runs Android runtime permission requests and routes the results to a PermissionResultListener.
 * requestPermissions answers at once for permissions already granted, or for all of them below API
 * 23, and asks the system for the rest. The hosting activity must forward its
 * onRequestPermissionsResult here, where the stored listener receives the system's answer. Only
 * one listener is pending at a time, so a new request replaces the previous one.
 */
package com.renvozo.community.album.base.util

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.util.ArrayList

class PermissionHelper {
    private var pendingListener: PermissionResultListener? = null


    /**
     * 申请单个权限
     *
     * @param permission 申请的权限
     * @param deniedRunnable 失败后的操作
     * @param grantedRunnable 成功后的操作
     */
    fun requestPermission(
        activity: Activity,
        permission: String,
        deniedRunnable: (() -> Unit)?,
        grantedRunnable: () -> Unit
    ) {

        requestPermissions(
            activity,
            arrayOf(permission),
            PermissionGrantCallback(grantedRunnable, deniedRunnable)
        )

    }

    private fun getUngrantedPermissions(context: Context, permissions: Array<String>): Array<String> {
        val lackedPermissions = ArrayList<String>()
        for (permission in permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                lackedPermissions.add(permission)
            }
        }

        return lackedPermissions.toTypedArray()
    }


    fun requestPermissions(
        activity: Activity,
        permissions: Array<String>,
        resultListenerAsync: PermissionResultListener
    ) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            val filteredPermissionStatus = IntArray(permissions.size) { PackageManager.PERMISSION_GRANTED }
            resultListenerAsync.onPermissionResult(permissions, filteredPermissionStatus)
            return
        }


        //去除已授予的权限
        val filteredPermissions = getUngrantedPermissions(activity, permissions)
        //所有权限都已经授予
        if (filteredPermissions.isEmpty()) {

            val filteredPermissionStatus = IntArray(permissions.size) { PackageManager.PERMISSION_GRANTED }
            resultListenerAsync.onPermissionResult(permissions, filteredPermissionStatus)
            return
        } else {
            // When some permissions are missing, the listener first gets the already granted ones
            // and later a second call for the requested ones, so it may run twice.
            val filtered = permissions.toMutableList()
            filtered.removeAll(filteredPermissions.toList())
            if (filtered.isNotEmpty()) {
                val filteredPermissionStatus = IntArray(filtered.size) { PackageManager.PERMISSION_GRANTED }
                resultListenerAsync.onPermissionResult(filtered.toTypedArray(), filteredPermissionStatus)
            }

        }
        pendingListener = resultListenerAsync
        // The request code is derived from the listener so that onRequestPermissionsResult can
        // match the result back to it.
        val requestCode = requestCodeOf(resultListenerAsync)
        ActivityCompat.requestPermissions(activity, filteredPermissions, requestCode)
    }



    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == requestCodeOf(pendingListener)) {
            pendingListener?.onPermissionResult(permissions, grantResults)
        }
    }

    /**
     * Keeps the low 16 bits of the hash, the range activity request codes accept; for example,
     * 0x12345678 gives 0x5678, and no listener gives 0.
     */
    private fun requestCodeOf(listener: Any?): Int {
        return 0xFFFF and (listener?.hashCode() ?: 0)
    }


    class PermissionGrantCallback(
        private val grantedRunnable: () -> Unit,
        private val deniedRunnable: (() -> Unit)?
    ) : PermissionResultListener {

        override fun onPermissionResult(permissions: Array<String>, grantResults: IntArray) {
            // Only the first result counts, which suits single-permission requests; an empty
            // array, as for a cancelled request, counts as denied.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                grantedRunnable.invoke()
            } else {
                deniedRunnable?.invoke()
            }
        }
    }
}
