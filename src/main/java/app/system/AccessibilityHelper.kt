/*
 * Checks whether a given AccessibilityService class is switched on for this app by reading two
 * secure settings: the global accessibility flag and the list of enabled services.
 */
package app.system

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.provider.Settings
import android.text.TextUtils
import android.util.Log

fun isAccessibilityServiceEnabled(context: Context, accessibility: Class<out AccessibilityService>): Boolean {
    // Stays 0 when the setting is missing, which the check below treats as disabled.
    var accessibilityEnabled = 0
    try {
        accessibilityEnabled = Settings.Secure.getInt(
            context.applicationContext.contentResolver,
            Settings.Secure.ACCESSIBILITY_ENABLED
        )
        Log.v("Hi-Accessibility", "accessibilityEnabled = $accessibilityEnabled")
    } catch (e: Settings.SettingNotFoundException) {
        Log.e(
            "Hi-Accessibility",
            "Error finding setting, default accessibility to not found: "
                    + e.message
        )
    }

    if (accessibilityEnabled == 1) {
        Log.v("Hi-Accessibility", "***ACCESSIBILITY IS ENABLED*** -----------------")
        val settingValue = Settings.Secure.getString(
            context.applicationContext.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        )
        if (settingValue != null) {
            // The list is colon-separated, and each entry is compared, ignoring case, with the
            // package name, a slash and the class's canonical name; for example, package pkg and
            // class a.B give pkg/a.B.
            val splitter = TextUtils.SimpleStringSplitter(':')
            splitter.setString(settingValue)

            val componentName = "${context.packageName}/${accessibility.canonicalName}"
            while (splitter.hasNext()) {
                val accessibilityService = splitter.next()

                Log.v(
                    "Hi-Accessibility",
                    "-------------- > accessibilityService :: $accessibilityService $componentName"
                )
                if (accessibilityService.equals(componentName, ignoreCase = true)) {
                    Log.v(
                        "Hi-Accessibility",
                        "We've found the correct setting - accessibility is switched on!"
                    )
                    return true
                }
            }
        }
    } else {
        Log.v("Hi-Accessibility", "***ACCESSIBILITY IS DISABLED***")
    }

    // Reached when accessibility is off, the service list is null, or no entry matches.
    return false
}
