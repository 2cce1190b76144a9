/*
 * Keeps a locally cached H5 bundle in step with a remote version endpoint and tells callers which
 * index.html to load. checkAndUpdate queues the work on one background thread. There,
 * fetchVersionInfo reads and reshapes the remote JSON, and doCheckAndUpdate compares its version
 * with getLocalVersion. downloadZip then writes the archive into cacheDir, and extractAndReplace
 * unpacks it into a temporary directory before moving it into filesDir. The stored version in
 * SharedPreferences changes only after that move succeeds, so a failed step keeps the previous
 * version and the next check tries again.
 */
package app.h5update

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.zip.ZipInputStream
import org.json.JSONObject

class H5UpdateManager(private val context: Context) {

    /**
     * A single-thread executor runs checks one at a time, so a second checkAndUpdate waits for the
     * first and two runs never write the zip or the directories together.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val prefs: SharedPreferences by lazy {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Catches anything that escapes doCheckAndUpdate and logs it; otherwise the exception would
     * sit in the Future returned by submit, which checkAndUpdate discards.
     */
    private  fun runCheckAndUpdate(versionUrl: String, onUpdated: () -> Unit){
        try {
            doCheckAndUpdate(
                versionUrl = versionUrl,
                onUpdated = onUpdated
            )
        } catch (e: Exception) {
            Log.e(TAG, "checkAndUpdate unexpected error", e)
        }

    }

    /**
     * Returns at once and runs the check later on the executor thread; blank URLs are dropped
     * before anything is queued.
     */
    fun checkAndUpdate(versionUrl: String, onUpdated: () -> Unit) {
        if (versionUrl.isBlank()) {
            Log.w(TAG, "checkAndUpdate: versionUrl is blank, skip")
            return
        }
        executor.submit {
           runCheckAndUpdate(versionUrl,onUpdated)
        }
    }

    private fun doCheckAndUpdate(versionUrl: String, onUpdated: () -> Unit) {
        Log.i(TAG, "doCheckAndUpdate versionUrl=$versionUrl")

        val versionInfo = fetchVersionInfo(versionUrl)
        if (versionInfo == null) {
            Log.w(TAG, "fetchVersionInfo failed, skip update")
            return
        }

        val remoteVersion = versionInfo.optString("version", "")
        val zipUrl = versionInfo.optString("zipUrl", "")

        // fetchVersionInfo already rejects blank values, so this check only guards the two
        // internal keys it writes.
        if (remoteVersion.isNullOrBlank() || zipUrl.isNullOrBlank()) {
            Log.w(TAG, "invalid remoteVersion=$remoteVersion or zipUrl=$zipUrl, skip")
            return
        }

        val localVersion = getLocalVersion()
        Log.i(TAG, "version check: local=$localVersion remote=$remoteVersion")

        // This is plain string equality, not ordering, so any difference triggers a download;
        // local "1.2.0" with remote "1.1.9" still downloads.
        if (localVersion == remoteVersion) {
            Log.i(TAG, "already up-to-date, skip download")
            return
        }

        if (!downloadZip(zipUrl)) {
            Log.e(TAG, "downloadZip failed, skip")
            return
        }

        // On extraction failure the zip is deleted here; on success extractAndReplace deletes it
        // itself.
        if (!extractAndReplace()) {
            Log.e(TAG, "extractAndReplace failed, skip")
            cleanupDownloadTmp()
            return
        }

        // Written only after the new files are in place; getLocalVersion reads this key before
        // looking at assets.
        prefs.edit().putString(KEY_CACHED_VERSION, remoteVersion).apply()
        Log.i(TAG, "update complete, new version=$remoteVersion")

        //回调到主线程
        ThreadUtils.runOnMainThread {
            onUpdated()
        }
    }


    /**
     * Turns the server envelope {code, message, data:{versionName, downloadUrl}} into {version,
     * zipUrl}. It returns null for a non-200 HTTP status, a bizCode other than 0 or 200, missing
     * data, blank fields or any exception, including unparseable JSON.
     */
    private  fun fetchVersionInfo(versionUrl: String): JSONObject? {
        return try {
            val conn = (URL(versionUrl).openConnection() as HttpURLConnection).apply {
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                requestMethod = "GET"
            }
            val code = conn.responseCode
            if (code != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "fetchVersionInfo HTTP $code")
                conn.disconnect()
                return null
            }
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            conn.disconnect()
            Log.d(TAG, "fetchVersionInfo body=$body")

            // 接口返回结构
            // code ==200 或者 0 表示成功
            val json = JSONObject(body)
            // A missing code becomes -1 and is rejected.
            val bizCode = json.optInt("code", -1)
            if (bizCode != 0 && bizCode != 200) {
                Log.w(TAG, "fetchVersionInfo bizCode=$bizCode, msg=${json.optString("message")}")
                return null
            }

            val data = json.optJSONObject("data") ?: run {
                Log.w(TAG, "fetchVersionInfo data is null")
                return null
            }

            val version     = data.optString("versionName", "").trim()
            val downloadUrl = data.optString("downloadUrl", "").trim()

            if (version.isBlank() || downloadUrl.isBlank()) {
                Log.w(TAG, "fetchVersionInfo invalid data: version=$version, downloadUrl=$downloadUrl")
                return null
            }

            // 转成内部统一结构，供 doCheckAndUpdate 使用
            JSONObject().apply {
                put("version", version)
                put("zipUrl",  downloadUrl)
            }
        } catch (e: Exception) {
            Log.e(TAG, "fetchVersionInfo error: ${e.message}")
            null
        }
    }


    /**
     * Streams the response body to cacheDir/h5_update.zip, replacing any earlier file there; it
     * returns false on a non-200 status or any exception.
     */
    private  fun downloadZip(zipUrl: String): Boolean {
        return try {
            val zipFile = downloadZipFile()
            zipFile.parentFile?.mkdirs()
            Log.i(TAG, "downloading zip: $zipUrl -> ${zipFile.absolutePath}")

            val conn = (URL(zipUrl).openConnection() as HttpURLConnection).apply {
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                requestMethod = "GET"
            }
            val code = conn.responseCode
            if (code != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "downloadZip HTTP $code")
                conn.disconnect()
                return false
            }
            conn.inputStream.use { input ->
                zipFile.outputStream().use { output -> input.copyTo(output) }
            }
            conn.disconnect()
            Log.i(TAG, "downloadZip done, size=${zipFile.length()} bytes")
            true
        } catch (e: Exception) {
            Log.e(TAG, "downloadZip error: ${e.message}")
            false
        }
    }

    /**
     * Extracts into h5_cache_tmp first, so h5_cache stays untouched until the archive has unpacked
     * fully and contains index.html.
     */
    private fun extractAndReplace(): Boolean {
        val tmpDir  = tmpCacheDir()
        val finalDir = localCacheDir()
        return try {
            // Clears leftovers from an earlier run so old files cannot mix into the new bundle.
            tmpDir.deleteRecursively()
            tmpDir.mkdirs()

            ZipInputStream(downloadZipFile().inputStream().buffered()).use { zi ->
                val basePath = tmpDir.canonicalPath
                var entry = zi.nextEntry
                while (entry != null) {
                    val outFile = File(tmpDir, entry.name)
                    // 拒绝解压到临时目录之外的条目
                    val outPath = outFile.canonicalPath
                    // Canonical paths resolve ".." and symlinks, so an entry such as "../x" lands
                    // outside basePath and aborts the whole extraction. Adding the separator stops
                    // a sibling such as h5_cache_tmp2 from passing the prefix test.
                    if (outPath != basePath && !outPath.startsWith(basePath + File.separator)) {
                        throw IOException("illegal zip entry: ${entry.name}")
                    }
                    if (entry.isDirectory) {
                        outFile.mkdirs()
                    } else {
                        outFile.parentFile?.mkdirs()
                        outFile.outputStream().use { out -> zi.copyTo(out) }
                    }
                    zi.closeEntry()
                    entry = zi.nextEntry
                }
            }
            Log.i(TAG, "extracted to tmp dir: ${tmpDir.absolutePath}")

            // index.html must be at the archive root; an archive that wraps everything in a top
            // folder fails here.
            val indexFile = File(tmpDir, "index.html")
            if (!indexFile.exists()) {
                Log.e(TAG, "index.html not found after extraction, abort")
                tmpDir.deleteRecursively()
                return false
            }

            // The old cache is removed before the rename, so if renameTo fails no cached bundle is
            // left, getLocalH5Url falls back to assets, and the stored version stays as it was.
            finalDir.deleteRecursively()
            val renamed = tmpDir.renameTo(finalDir)
            if (!renamed) {
                Log.e(TAG, "renameTo failed: ${tmpDir.absolutePath} -> ${finalDir.absolutePath}")
                tmpDir.deleteRecursively()
                return false
            }

            cleanupDownloadTmp()
            Log.i(TAG, "extractAndReplace success, cache at: ${finalDir.absolutePath}")
            true
        } catch (e: Exception) {
            Log.e(TAG, "extractAndReplace error: ${e.message}")
            // Only the temporary directory is removed here; if the exception came before finalDir
            // was deleted, the old cache remains.
            tmpCacheDir().deleteRecursively()
            false
        }
    }

    /**
     * 获取本地 H5 入口地址。
     * 有缓存 → file://cache_dir/index.html
     * 无缓存 → file:///android_asset/h5/index.html
     */
    fun getLocalH5Url(): String {
        val cacheIndex = File(localCacheDir(), "index.html")
        return if (cacheIndex.exists()) {
            val url = "file://${cacheIndex.absolutePath}"
            Log.i(TAG, "getLocalH5Url -> cached: $url")
            url
        } else {
            Log.i(TAG, "getLocalH5Url -> assets: $ASSET_INDEX_URL")
            ASSET_INDEX_URL
        }
    }

    /**
     * Looks in order at the stored value if it is not blank, then the trimmed first line of assets
     * h5/version.txt, then "". An empty result never equals a non-blank remote version, so a
     * download follows.
     */
    fun getLocalVersion(): String {
        prefs.getString(KEY_CACHED_VERSION, null)?.let { if (it.isNotBlank()) return it }
        return try {
            context.assets.open(ASSET_VERSION_PATH)
                .bufferedReader().use { it.readLine()?.trim() ?: "" }
        } catch (e: Exception) {
            Log.w(TAG, "read assets version.txt failed: ${e.message}")
            ""
        }
    }

    /**
     * The same test getLocalH5Url uses to choose the cached URL.
     */
    fun hasLocalCache(): Boolean =
        File(localCacheDir(), "index.html").exists()

    /**
     * The zip lives in cacheDir, while extracted files live in filesDir.
     */
    private fun downloadZipFile(): File =
        File(context.cacheDir, UPDATE_ZIP_FILE_NAME)
    private fun localCacheDir(): File =
        File(context.filesDir, CACHE_DIR_NAME)

    private fun tmpCacheDir(): File =
        File(context.filesDir, TMP_DIR_NAME)

    private fun cleanupDownloadTmp() {
        try { downloadZipFile().delete() } catch (e: Exception) {
            Log.w(TAG, "cleanupDownloadTmp error: ${e.message}")
        }
    }

    companion object {
        private const val TAG = "H5UpdateManager"
        private const val PREFS_NAME = "h5sdk_prefs"
        private const val KEY_CACHED_VERSION = "cached_version"
        private const val UPDATE_ZIP_FILE_NAME = "h5_update.zip"
        private const val CACHE_DIR_NAME = "h5_cache"
        private const val TMP_DIR_NAME = "h5_cache_tmp"
        private const val ASSET_INDEX_URL = "file:///android_asset/h5/index.html"
        private const val ASSET_VERSION_PATH = "h5/version.txt"
        /**
         * Values are milliseconds: 8 s to connect and 30 s per read, shared by the version request
         * and the zip download.
         */
        private const val CONNECT_TIMEOUT_MS = 8000
        private const val READ_TIMEOUT_MS = 30000
    }
}
