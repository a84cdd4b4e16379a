/*
 * DEBUG is a constant false, so log never writes anything.
 */
package unnamed

import android.util.Log

object DebugLogger {
    private var TAG = "CLZ"

    private val DEBUG = false

    fun log(str: String) {
        if (DEBUG)
            Log.e(TAG, str)
    }

}
