package app.system

import android.os.Build
import android.os.SystemProperties

/**
 * Tells the ROM from the system properties: MIUI names its version (e.g. "V11") in
 * ro.miui.ui.version.name; any other ROM goes by the manufacturer.
 */
object RomChecker {
    /**
     * Cached once a MIUI version is found; on other devices the property is read again on each
     * call.
     */
    private var romVersion: String? = null

    /**
     * Null until matchesRom has run, and on non-MIUI devices.
     */
    fun getRomVersion(): String? = romVersion

    fun matchesRom(name: String): Boolean {
        romVersion = romVersion ?: SystemProperties.get("ro.miui.ui.version.name").ifEmpty { null }
        val rom = if (romVersion != null) "MIUI" else Build.MANUFACTURER
        return rom.equals(name, ignoreCase = true)
    }
}
