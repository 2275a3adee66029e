/*
 * Shared helpers for the floating overlay: they compute a vertically centred starting point for
 * the icon, store its position and visibility in KeyValue's default shared preferences, and build
 * the window parameters that NodeOverlayView uses to place windows over screen bounds.
 * overlayParams is a getter, so every read returns a new LayoutParams that callers can change
 * without affecting each other.
 */
package app.floating

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.res.Resources
import android.graphics.PixelFormat
import android.graphics.Point
import android.os.Build
import android.view.Gravity
import android.view.WindowManager
import com.cylerex.overlay.R
import com.cylerex.translate.kv.KeyValue
import com.zaz.translate.app.logEvent
import floatingmenu.getScreenHeight
import floatingmenu.getScreenWidth
import floatingmenu.isLandscape

//Key应用配置
const val STORE_KEY_FLOATING_VISIBLE = "floating_visible"     //是否开启了悬浮窗
const val STORE_KEY_FLOATING_X = "floating_init_x"  //x坐标
const val STORE_KEY_FLOATING_Y = "floating_init_y"  //y坐标

//Get Values
fun Context.getIconSizePx() = resources.getDimension(R.dimen.dp68).toInt()

/**
 * Returns a Float, not an Int: with density 2.75, 10.dpToPx() gives 27.5.
 */
fun Int.dpToPx() = this * Resources.getSystem().displayMetrics.density

/**
 * 计算初始让的位置
 */
fun Context.computeCenterPoint(): Point {
    val point = Point()
    // On Android R and later in landscape, the screen width is used as the vertical extent instead
    // of the height.
    val y = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && isLandscape()) {
        getScreenWidth()
    } else {
        getScreenHeight()
    }
    // Centres the icon vertically at the left edge: a 2000 px extent and a 204 px icon give (2000
    // - 204) / 2 = 898, and integer division drops any half pixel.
    point.set(0, (y - getIconSizePx()) / 2)
    return point
}

/**
 * 保存坐标
 */
fun Context.saveFloatingPosition(x: Int, y: Int) {
    // Nothing is stored while a monkey test drives the device. A null preferences object also
    // leaves the values unwritten, and apply() writes asynchronously.
    if (ActivityManager.isUserAMonkey()) return
    if (!ActivityManager.isUserAMonkey()) {
        KeyValue.defaultSharedPrefer()?.edit()?.putInt(STORE_KEY_FLOATING_X, x)?.apply()
    }
    if (!ActivityManager.isUserAMonkey()) {
        KeyValue.defaultSharedPrefer()?.edit()?.putInt(STORE_KEY_FLOATING_Y, y)?.apply()
    }
}

/**
 * 保存可视化
 */
fun Context.saveFloatingVisible(visibility: Boolean) {
    if (ActivityManager.isUserAMonkey()) return
    if (!ActivityManager.isUserAMonkey()) {
        KeyValue.defaultSharedPrefer()?.edit()?.putBoolean(STORE_KEY_FLOATING_VISIBLE, visibility)?.apply()
    }
}

/**
 * 获取layout param
 */
val overlayParams: WindowManager.LayoutParams get() = WindowManager.LayoutParams(
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // TYPE_APPLICATION_OVERLAY is used from Android O onward and TYPE_SYSTEM_ALERT before it.
        // The flags below keep the window unfocusable and report touches outside it as
        // ACTION_OUTSIDE.
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
    } else {
        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
    },
    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            or WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
            or WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
    PixelFormat.TRANSLUCENT
).also {
    // Top-start gravity makes x and y offsets from the top-left corner, so bounds from
    // getBoundsInScreen can be copied straight into them.
    it.gravity = Gravity.TOP or Gravity.START
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // Lets the window lay out into the cutout area on short edges, so its coordinates match
        // screen bounds there too.
        it.layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
    }
    // Overrides the TRANSLUCENT format passed to the constructor, and this later assignment is the
    // one that takes effect.
    it.format = PixelFormat.RGBA_8888
}

/**
 * 上报事件
 */
fun Context.logEvent(eventId:String, params:HashMap<String, Any> = hashMapOf()){
    // The event is dropped silently when the application context is not an Application. Otherwise
    // it goes to the four-argument logEvent imported above.
    var application = applicationContext as? Application
    application?.let {
        logEvent(it, applicationContext, eventId, params)
    }
}
