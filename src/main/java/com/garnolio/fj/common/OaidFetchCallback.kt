/*
 * Handles the outcome of an OAID request: a returned value is stored in DeviceIDManager, and an
 * error is only shown as a toast and logged.
 */
package com.garnolio.fj.common

import com.garnolio.fj.App
import com.garnolio.fj.common.utils.DeviceUtil
import com.garnolio.fj.common.utils.LogUtil
import com.garnolio.fj.common.utils.SpUtil
import com.garnolio.fj.common.utils.ToastUtil

import oaid.OaidCallback

class OaidFetchCallback : OaidCallback {

    override fun onOAIDGetComplete(oaid: String?) {
        LogUtil.e("getOaid: $oaid")
        DeviceIDManager.oaid = oaid
        // The OAID stays in memory even when it is invalid, but only a valid one is cached in
        // preferences.
        if (DeviceUtil.isValidIdentity(DeviceIDManager.oaid))
            SpUtil.putString(App.appContext.app(), "KEY_CACHED_OAID", DeviceIDManager.oaid)
    }

    override fun onOAIDGetError(exception: Exception?) {
        ToastUtil.showMessage("getOaid error: ${exception?.message}")
        LogUtil.e("getOaid error: ${exception?.message}")
    }
}
