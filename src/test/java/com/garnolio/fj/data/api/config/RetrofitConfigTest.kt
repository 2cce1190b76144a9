/*
 * Robolectric tests that services from RetrofitConfig.createService add a fixed set of headers to
 * every request. PingApi sends a GET to a MockWebServer, and send() returns the recorded request
 * for header checks. With nothing stored, the first test expects no satoken, imei "0", empty oaid,
 * umid and boxid, channel ids from string resources, a URL-encoded app name and ANDROID_ID as
 * deviceId. The second changes the token, OAID and IMEI after the service is built and expects the
 * next request to carry them.
 */
package com.garnolio.fj.data.api.config

import android.content.Context
import android.provider.Settings
import android.telephony.TelephonyManager
import com.garnolio.fj.App
import com.garnolio.fj.R
import com.garnolio.fj.common.DeviceIDManager
import com.garnolio.fj.common.utils.SpUtil
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.ResponseBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Url

@RunWith(RobolectricTestRunner::class)
class RetrofitConfigTest {

    interface PingApi {
        @GET
        fun ping(@Url url: String): Call<ResponseBody>
    }

    private val server = MockWebServer()

    @After
    fun tearDown() {
        server.shutdown()
        // oaid lives in a process-wide object, so it is cleared for later tests.
        DeviceIDManager.oaid = null
    }

    private fun send(api: PingApi): RecordedRequest {
        server.enqueue(MockResponse())
        // Closes the body so the connection is released; the response itself is unused.
        api.ping(server.url("/ping").toString()).execute().body()?.close()
        // Waits up to 5 seconds; the !! fails the test if no request arrived.
        return server.takeRequest(5, TimeUnit.SECONDS)!!
    }

    @Test
    fun everyRequestCarriesTheCommonHeaders() {
        val app = App.appContext
        // With no valid OAID cached, deviceId is expected to equal this ANDROID_ID, as in
        // DeviceUtil.getDeviceId's fallback.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        val request = send(RetrofitConfig.createService(PingApi::class.java))

        assertNull(request.getHeader("satoken"))
        assertEquals("0", request.getHeader("imei"))
        assertEquals("", request.getHeader("oaid"))
        assertEquals("", request.getHeader("umid"))
        assertEquals("", request.getHeader("boxid"))
        assertEquals(app.getString(R.string.sub_channel_id), request.getHeader("subChannelId"))
        assertEquals(app.getString(R.string.channel), request.getHeader("channel"))
        assertEquals(app.getString(R.string.product_id), request.getHeader("product_id"))
        assertEquals(URLEncoder.encode("FJ App", "UTF-8"), request.getHeader("appName"))
        assertEquals("com.garnolio.fj", request.getHeader("appPackageName"))
        assertEquals("a1b2c3d4e5f60718", request.getHeader("deviceId"))
        assertEquals("1", request.getHeader("versionCode"))
        assertEquals("1.0.0", request.getHeader("versionName"))
    }

    @Test
    fun headersAreReadAgainOnEachRequest() {
        val app = App.appContext
        // The service is built before the token, OAID and IMEI change, so seeing the new values
        // proves the headers are read per request.
        val api = RetrofitConfig.createService(PingApi::class.java)
        send(api)

        SpUtil.putString(app, "TOKEN", "token-1")
        DeviceIDManager.oaid = "oaid-1"
        shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).setImei("356938035643809")
        val request = send(api)

        assertEquals("token-1", request.getHeader("satoken"))
        assertEquals("oaid-1", request.getHeader("oaid"))
        assertEquals("356938035643809", request.getHeader("imei"))
    }
}
