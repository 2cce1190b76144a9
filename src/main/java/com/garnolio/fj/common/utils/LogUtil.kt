/*
 * Log wrappers: e() uses a fixed tag, d() the caller's.
 */
package com.garnolio.fj.common.utils

import android.util.Log

object LogUtil {
    private const val TAG = "LogUtil"

    fun e(msg: String) {
        Log.e(TAG, msg)
    }

    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }
}
