/*
 * Answers whether the app may draw overlays, and whether its accessibility service is both running
 * and enabled. From API 23 the overlay answer comes from Settings.canDrawOverlays. Below that,
 * only a XiaoMi manufacturer, ignoring case, leads to a reflective app-ops checkOp query. Every
 * other path, including a reflection failure, answers true.
 */
package app.system

import android.content.Context
import android.os.Binder
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.cylerex.overlay.service.AccessService
import java.lang.reflect.Method

fun Context.isOverlayPermitted(): Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    Settings.canDrawOverlays(applicationContext)
} else {
    if ("XiaoMi".equals(Build.MANUFACTURER, ignoreCase = true)) {
        // It is a Xiaomi device.
        try {

            val manager: Any? = applicationContext.getSystemService("appops")
            if (manager != null) {
                val method = manager.javaClass.getMethod(
                    "checkOp",
                    Integer.TYPE,
                    Integer.TYPE,
                    String::class.java
                )
                return isOpAllowed(applicationContext, method, manager)
            }
        } catch (e: Exception) {
            Log.e("PermissionHelper", "isAlertWindowAllowed exception", e)
            return true
        }
    }
    true
}

fun Context.isAccessServiceEnabled(): Boolean {
    // The running flag is checked first, so the secure settings are read only when it is true.
    if (AccessService.isAccessibilityServiceRun) {
        return isAccessibilityServiceEnabled(applicationContext, AccessService::class.java)
    }

    return false
}

// Op 24 is the system alert window operation
private fun isOpAllowed(context: Context, method: Method,obj: Any): Boolean {
    return try {
        // A null result counts as 0 and so as allowed; any non-zero mode returns false.
        val result = method.invoke(obj, 24, Binder.getCallingUid(), context.packageName) as Int?
        result ?: 0 == 0
    } catch (e: Exception) {
        Log.i("PermissionHelper", "invokeCheckOp exception ", e)
        true
    }
}
