package com.garnolio.fj

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppTest {

    @Test
    fun startCreatesAppAndAsksTheOaidService() {
        val app = RuntimeEnvironment.getApplication()
        // Robolectric creates the application and runs onCreate before the test, so appContext is
        // already set.
        assertSame(app, App.appContext)
        // No OAID is set on the stand-in service, so the callback handed on at start shows the error.
        assertEquals("getOaid error: OAID not supported", ShadowToast.getTextOfLatestToast())
    }
}
