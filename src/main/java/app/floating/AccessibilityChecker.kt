/*
 * Returns true when the accessibility service is enabled. Otherwise it sends a local broadcast
 * requesting it and returns false, so false means the request was only just sent.
 */
package app.floating

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.system.isAccessServiceEnabled

object AccessibilityChecker {

    fun ensureAccessibilityEnabled(context: Context): Boolean {
        if (context.isAccessServiceEnabled()) return true

        val intent = Intent("action_broadcast_request_accessibility")
        LocalBroadcastManager.getInstance(context.applicationContext).sendBroadcast(intent)
        return false
    }
}
