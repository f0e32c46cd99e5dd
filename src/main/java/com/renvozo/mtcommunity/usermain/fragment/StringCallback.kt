/*
 * Callback that receives a single string path as its result.
 */
package com.renvozo.mtcommunity.usermain.fragment

interface StringCallback {
    fun onResult(path: String)
}
