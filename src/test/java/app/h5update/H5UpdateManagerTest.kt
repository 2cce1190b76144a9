/*
 * Robolectric tests that drive H5UpdateManager against a MockWebServer. The version endpoint
 * returns JSON with a code, versionName and downloadUrl, and the zip is served from that URL. One
 * test checks that a newer version is downloaded, unpacked into filesDir/h5_cache, and then used
 * by getLocalH5Url and getLocalVersion, with the temporary zip deleted. The other feeds four
 * unusable responses and checks that nothing changes and that no temporary or escaped files
 * remain. Every run goes through update(), which uses a trailing 404 request to tell when the
 * manager's work has finished.
 */
package app.h5update

import android.app.Application
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class H5UpdateManagerTest {

    /**
     * JUnit builds a new instance for each test, so each test starts with its own server and
     * manager.
     */
    private val server = MockWebServer()
    private val app: Application = RuntimeEnvironment.getApplication()
    private val manager = H5UpdateManager(app)

    @After
    fun tearDown() = server.shutdown()

    /**
     * Builds an in-memory zip with one entry per name and text pair, text as UTF-8 bytes, ready to
     * serve as a response body.
     */
    private fun zip(vararg entries: Pair<String, String>): Buffer {
        val bytes = ByteArrayOutputStream()
        // use() closes the stream, which writes the zip's central directory; reading the bytes
        // before that would give an incomplete archive.
        ZipOutputStream(bytes).use { zip ->
            for ((name, text) in entries) {
                zip.putNextEntry(ZipEntry(name))
                zip.write(text.toByteArray())
            }
        }
        return Buffer().write(bytes.toByteArray())
    }

    /**
     * Serves the version JSON (and the zip, when one is given), runs checkAndUpdate, then checks once
     * more against a refused URL: the manager's single worker reaches that request only when the
     * update has finished. Returns the paths the server saw and whether onUpdated ran.
     */
    private fun update(code: Int, version: String, zip: Buffer? = null): Pair<List<String>, Boolean> {
        val zipUrl = server.url("/h5.zip")
        server.enqueue(MockResponse().setBody(
            """{"code":$code,"data":{"versionName":"$version","downloadUrl":"$zipUrl"}}"""))
        // The server answers in enqueue order, so the zip is queued only when the case expects a
        // download.
        zip?.let { server.enqueue(MockResponse().setBody(it)) }
        server.enqueue(MockResponse().setResponseCode(404))
        val before = server.requestCount
        // Version plus refused makes 2 requests, and the zip adds a third; with 5 requests already
        // counted, the wait ends at 7 or 8.
        val expected = before + if (zip == null) 2 else 3
        var updated = false
        manager.checkAndUpdate(server.url("/version").toString()) { updated = true }
        manager.checkAndUpdate(server.url("/refused").toString()) { updated = true }
        val deadline = System.currentTimeMillis() + 10_000
        // Polls for up to 10 seconds; on timeout it falls through, so the path assertions fail
        // instead of the test hanging.
        while (server.requestCount < expected && System.currentTimeMillis() < deadline) Thread.sleep(10)
        // Runs callbacks waiting on the main looper, so a posted onUpdated sets updated before it
        // is returned.
        shadowOf(Looper.getMainLooper()).idle()
        // Takes exactly the requests that arrived since this run began, in arrival order; earlier
        // runs have already taken theirs.
        val paths = List(server.requestCount - before) { server.takeRequest().path!! }
        return paths to updated
    }

    @Test
    fun downloadsUnpacksAndSwitchesToTheNewBundle() {
        assertFalse(manager.hasLocalCache())
        assertEquals("file:///android_asset/h5/index.html", manager.getLocalH5Url())
        assertEquals("1.0.0", manager.getLocalVersion())

        val (paths, updated) = update(0, "1.0.1", zip("index.html" to "<p>new</p>", "js/app.js" to "run()"))

        // The order shows the zip came from downloadUrl after the version check and before the
        // queued second check.
        assertEquals(listOf("/version", "/h5.zip", "/refused"), paths)
        assertTrue(updated)
        assertTrue(manager.hasLocalCache())
        val index = File(app.filesDir, "h5_cache/index.html")
        assertEquals("file://${index.absolutePath}", manager.getLocalH5Url())
        assertEquals("<p>new</p>", index.readText())
        assertEquals("run()", File(app.filesDir, "h5_cache/js/app.js").readText())
        assertEquals("1.0.1", manager.getLocalVersion())
        // The downloaded zip in cacheDir must be deleted once it has been unpacked.
        assertFalse(File(app.cacheDir, "h5_update.zip").exists())
    }

    @Test
    fun nothingChangesWhenTheUpdateIsNotUsable() {
        // Same version as installed, code 500, a zip without index.html, and a zip with a ../
        // entry; only the two zip cases expect a download.
        val cases = listOf(
            Triple(0, "1.0.0", null),
            Triple(500, "1.0.1", null),
            Triple(200, "1.0.1", zip("main.html" to "<p>no index</p>")),
            Triple(200, "1.0.1", zip("index.html" to "<p>new</p>", "../evil.html" to "x")),
        )
        // All cases share one manager, so each also checks that earlier failed cases left no state
        // behind.
        for ((code, version, zip) in cases) {
            val (paths, updated) = update(code, version, zip)
            val requested = if (zip == null) listOf("/version", "/refused") else listOf("/version", "/h5.zip", "/refused")
            assertEquals("$code $version", requested, paths)
            assertFalse(updated)
            assertFalse(manager.hasLocalCache())
            assertEquals("1.0.0", manager.getLocalVersion())
            assertFalse(File(app.cacheDir, "h5_update.zip").exists())
            assertFalse(File(app.filesDir, "h5_cache_tmp").exists())
            // ../evil.html resolved inside filesDir/h5_cache_tmp would land at filesDir/evil.html,
            // so this checks the entry was not written outside.
            assertFalse(File(app.filesDir, "evil.html").exists())
        }
    }
}
