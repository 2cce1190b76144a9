package com.garnolio.fj.common.utils

import android.content.Context
import android.provider.Settings

object DeviceUtil {

    /** A device without OAID support reports an id of only zeros and dashes. */
    fun isValidIdentity(id: String?): Boolean =
        !id.isNullOrBlank() && id.any { it != '0' && it != '-' }

    /** The cached valid OAID, else ANDROID_ID, else "". */
    fun getDeviceId(context: Context): String {
        // A missing key reads as "", which fails the check below.
        val oaid = SpUtil.getString(context, "KEY_CACHED_OAID")
        if (isValidIdentity(oaid)) return oaid
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    }
}
