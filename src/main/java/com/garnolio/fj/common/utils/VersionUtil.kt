/*
 * Gives this app's versionCode and versionName from its PackageInfo, looked up once, lazily,
 * through App.appContext.
 */
package com.garnolio.fj.common.utils

import com.garnolio.fj.App

object VersionUtil {
    private val packageInfo by lazy {
        App.appContext.packageManager.getPackageInfo(App.appContext.packageName, 0)
    }

    @Suppress("DEPRECATION")
    val versionCode: Int get() = packageInfo.versionCode
    val versionName: String? get() = packageInfo.versionName
}
