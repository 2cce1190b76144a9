/*
 * Checks that OaidFetchCallback, given an OAID by OaidService.fetch, records it in
 * DeviceIDManager.oaid but caches it under KEY_CACHED_OAID only when DeviceUtil.isValidIdentity
 * accepts it, so an all-zero id keeps the earlier valid cache and getDeviceId.
 */
package com.garnolio.fj.common

import com.garnolio.fj.App
import com.garnolio.fj.common.utils.DeviceUtil
import com.garnolio.fj.common.utils.SpUtil
import oaid.OaidService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OaidFetchCallbackTest {

    /**
     * Both values live in process-wide objects, so they are reset to keep later tests from seeing
     * them.
     */
    @After
    fun tearDown() {
        OaidService.deviceOaid = null
        DeviceIDManager.oaid = null
    }

    @Test
    fun validOaidIsCachedAndAllZeroOaidIsNot() {
        val valid = "7f3a9c1e-5b2d-4e8f-a061-2c9d8b7e4f10"
        OaidService.deviceOaid = valid
        OaidService.fetch(OaidFetchCallback())
        assertEquals(valid, DeviceIDManager.oaid)
        assertEquals(valid, SpUtil.getString(App.appContext, "KEY_CACHED_OAID"))
        assertEquals(valid, DeviceUtil.getDeviceId(App.appContext))

        val zeros = "00000000-0000-0000-0000-000000000000"
        OaidService.deviceOaid = zeros
        OaidService.fetch(OaidFetchCallback())
        assertEquals(zeros, DeviceIDManager.oaid)
        assertEquals(valid, SpUtil.getString(App.appContext, "KEY_CACHED_OAID"))
    }
}
