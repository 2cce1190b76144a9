/*
 * Publishes itself as the shared appContext and then requests the device OAID through an
 * OaidFetchCallback; imei() gives null instead of throwing when reading it raises
 * SecurityException.
 */
package com.garnolio.fj

import android.app.Application
import android.telephony.TelephonyManager

import oaid.OaidService

import com.garnolio.fj.common.OaidFetchCallback

class App : Application() {

    companion object {
        lateinit var appContext: App
    }

    fun app(): App = this

    /** The device's IMEI, or null where the device refuses it. */
    fun imei(): String? = try {
        (getSystemService(TELEPHONY_SERVICE) as TelephonyManager).imei
    } catch (e: SecurityException) {
        null
    }

    override fun onCreate() {
        super.onCreate()
        // Set before the fetch, so anything reading App.appContext during start-up finds it
        // initialised.
        appContext = this
        OaidService.fetch(OaidFetchCallback())
    }
}
