/*
 * Keeps strings in the private app_prefs SharedPreferences file; a missing key reads back as an
 * empty string, never null.
 */
package com.garnolio.fj.common.utils

import android.content.Context

object SpUtil {
    private const val PREFS_NAME = "app_prefs"

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getString(context: Context, key: String): String = prefs(context).getString(key, null) ?: ""

    fun putString(context: Context, key: String, value: String?) {
        prefs(context).edit().putString(key, value).apply()
    }
}
