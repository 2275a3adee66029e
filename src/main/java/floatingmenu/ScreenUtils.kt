/*
 * Screen-size, orientation and broadcast helpers used to position and announce the floating menu.
 * On API 30 and above, width and height come from the current window bounds minus system-bar
 * insets, whether or not the bars are visible. Older versions read the default display's metrics.
 * For example, bounds 2340 tall with top 80 and bottom 40 give a height of 2220.
 */
package floatingmenu

import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowInsets
import android.view.WindowManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager

internal inline fun Context.getScreenWidth(): Int {
    val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val metrics = wm.currentWindowMetrics
        val insets = metrics.windowInsets
            .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars())
        metrics.bounds.width() - insets.left - insets.right
    } else {
        val metrics = DisplayMetrics()
        wm.defaultDisplay.getMetrics(metrics)
        metrics.widthPixels
    }
}

internal inline fun Context.getScreenHeight(): Int {
    val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val metrics = wm.currentWindowMetrics
        val insets = metrics.windowInsets
            .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars())
        metrics.bounds.height() - insets.top - insets.bottom
    } else {
        val metrics = DisplayMetrics()
        wm.defaultDisplay.getMetrics(metrics)
        metrics.heightPixels
    }
}

internal inline fun Context.isLandscape(): Boolean {
    val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
    // Rotation values 1 and 3 (90° and 270°) count as landscape.
    return wm.defaultDisplay.rotation % 2 != 0
}


@Suppress("NOTHING_TO_INLINE")
internal inline fun LocalBroadcastManager.sendAction(action: String){
    sendBroadcast(Intent(action))
}
