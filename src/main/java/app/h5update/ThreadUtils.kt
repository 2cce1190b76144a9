/*
 * Queues a block to run on the main thread's looper.
 */
package app.h5update

import android.os.Handler
import android.os.Looper

object ThreadUtils {
    fun runOnMainThread(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }
}
