/*
 * Writes error-level entries to the Android log, under the tag mvvm unless another tag is given.
 */
package com.selrevan.mvvm.utils

import android.util.Log

object LogUtil {
    private const val TAG = "mvvm"

    fun e(msg: String) {
        e(TAG, msg)
    }

    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}
