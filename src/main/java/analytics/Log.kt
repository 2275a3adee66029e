/*
 * Writes an info-level log line, tagged Access unless a tag is given.
 */
package analytics

import android.util.Log

fun logInfo(tag: String = "Access", message: String) {
    Log.i(tag, message)
}
