/*
 * Builds Retrofit services for the comic backend: createService calls createRetrofit, which calls
 * createOkHttpClient, so each service gets a freshly built client. The client's first interceptor
 * adds identity headers (session token, channel, device IDs, brand, model and version), read anew
 * on every request. The second interceptor then logs full bodies with the token redacted. Response
 * bodies are parsed with Gson.
 */
package com.garnolio.fj.data.api.config

import android.os.Build

import com.garnolio.fj.App
import com.garnolio.fj.R
import com.garnolio.fj.common.DeviceIDManager
import com.garnolio.fj.common.utils.DeviceUtil
import com.garnolio.fj.common.utils.LogUtil
import com.garnolio.fj.common.utils.SpUtil
import com.garnolio.fj.common.utils.VersionUtil

import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitConfig {
    private const val BASE_URL = "https://backend.example/api/comic/"

    private const val TIMEOUT_CONNECT = 30L
    private const val TIMEOUT_READ = 30L
    private const val TIMEOUT_WRITE = 30L

    /**
     * 创建 OkHttpClient
     * @return 配置好的 OkHttpClient 实例
     */
    private fun createOkHttpClient(): OkHttpClient {
        return OkHttpClient.Builder().apply {
            // Headers are rebuilt for each request, so a token or device ID saved after startup is
            // sent on the next call; the satoken header is added only when the stored TOKEN string
            // is non-empty.
            addInterceptor({
                it.request().newBuilder().apply {
                    SpUtil.getString(App.appContext.app(), "TOKEN").takeIf {
                        it.isNotEmpty()
                    }?.let {
                        addHeader("satoken", it)
                    }
                    addHeader("Content-Type", "application/json;charset=UTF-8")
                    addHeader("subChannelId", App.appContext.app().resources.getString(R.string.sub_channel_id))
                    addHeader(
                        "appName",
                        URLEncoder.encode(
                            App.appContext.app().resources.getString(R.string.app_name), "UTF-8"
                        )
                    )
                    addHeader("channel", App.appContext.app().resources.getString(R.string.channel))
                    // Missing identifiers are sent as placeholders ("0" for imei, an empty string
                    // for oaid, umid and boxid), so these headers are present on every request.
                    addHeader("imei", App.appContext.app().imei() ?: "0")
                    addHeader("oaid", DeviceIDManager.oaid ?: "")
                    addHeader("umid", DeviceIDManager.umid ?: "")
                    addHeader("boxid", DeviceIDManager.boxId ?: "")
                    addHeader("product_id", App.appContext.app().resources.getString(R.string.product_id))
                    addHeader("appPackageName", App.appContext.app().packageName)
                    addHeader("deviceId", DeviceUtil.getDeviceId(App.appContext.app().applicationContext))
                    addHeader("deviceBrand", Build.MANUFACTURER)
                    addHeader("deviceModel", Build.MODEL)
                    addHeader("versionCode", VersionUtil.versionCode.toString())
                    addHeader("versionName", VersionUtil.versionName.toString())
                }.build().also {
                    // Session token is left out of the log
                    LogUtil.d("requestHeader", "request: ${it.newBuilder().removeHeader("satoken").build()}")
                }.run(it::proceed)
            })
            // This interceptor is added after the header one, so the logged request already
            // carries those headers; BODY level logs entire request and response bodies.
            addInterceptor(
                HttpLoggingInterceptor().apply {
                    level = HttpLoggingInterceptor.Level.BODY
                    redactHeader("satoken")
                }
            )
            readTimeout(TIMEOUT_READ, TimeUnit.SECONDS)
            connectTimeout(TIMEOUT_CONNECT, TimeUnit.SECONDS)
            writeTimeout(TIMEOUT_WRITE, TimeUnit.SECONDS)
        }.build()
    }

    /**
     * 创建 Retrofit 实例
     * @return 配置好的 Retrofit 实例
     */
    fun createRetrofit(): Retrofit = Retrofit.Builder()
        .baseUrl(BASE_URL)
        .client(createOkHttpClient())
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    /**
     * 创建 API 服务接口实例的泛型方法
     * @param serviceClass API 接口类
     * @return API 接口实例
     */
    fun <T> createService(serviceClass: Class<T>): T {
        // Each call builds a new Retrofit and OkHttpClient, so services created by separate calls
        // do not share connection pools or settings instances.
        return createRetrofit().create(serviceClass)
    }
}
