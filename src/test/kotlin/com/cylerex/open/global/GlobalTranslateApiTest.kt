/*
 * Tests the GlobalTranslateApi singleton: the checks startGlobalTranslate makes before it starts
 * the accessibility service, and how init, setLanguageTag and destroy change its state. Codes
 * passed to the ICallback are collected in codes. tearDown destroys the shared instance so that
 * the next test starts uninitialised.
 */
package com.cylerex.open.global

import com.cylerex.overlay.service.AccessService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class GlobalTranslateApiTest {
    private val app = RuntimeEnvironment.getApplication()
    private val api = GlobalTranslateApi.instance
    private val codes = mutableListOf<Int>()
    private val callback = object : ICallback {
        override fun callback(code: Int, message: String?) {
            codes += code
        }
    }

    @After
    fun tearDown() = api.destroy()

    /**
     * Runs one init-start-destroy round and returns the last code reported, or null when the start
     * reported none; the destroy is needed because a second init is ignored until it.
     */
    private fun start(key: String, secret: String): Int? {
        api.init(key, secret, callback)
        api.startGlobalTranslate(app)
        api.destroy()
        return codes.removeLastOrNull()
    }

    @Test
    fun startChecksKeySecretAndOverlayPermissionInOrderThenStartsTheService() {
        ShadowSettings.setCanDrawOverlays(false)
        // The checks run in order: key, secret, then overlay permission; an empty key fails first
        // even with an empty secret, and none of these failures starts a service.
        assertEquals(GlobalTranslateApi.ERROR_CODE_APP_KEY, start("", ""))
        assertEquals(GlobalTranslateApi.ERROR_CODE_APP_SECRET, start("key", ""))
        assertEquals(GlobalTranslateApi.ERROR_CODE_PERMISSION_SYSTEM_ALERT_WINDOW_DISABLE, start("key", "secret"))
        assertNull(shadowOf(app).nextStartedService)

        ShadowSettings.setCanDrawOverlays(true)
        // Null here means a successful start reports no code.
        assertNull(start("key", "secret"))
        val started = shadowOf(app).nextStartedService
        assertEquals(AccessService::class.java.name, started.component?.className)
        assertEquals("com.cylerex.overlay.core.AccessService#ACTION_NODES_START", started.action)
    }

    @Test
    fun nothingHappensBeforeInitAndTheFirstInitWinsUntilDestroy() {
        ShadowSettings.setCanDrawOverlays(true)
        // Before init, start does nothing, and the accessibility query returns null rather than
        // false.
        api.startGlobalTranslate(app)
        assertNull(shadowOf(app).nextStartedService)
        assertFalse(api.isInit())
        assertNull(api.isAccessibilityEnabled(app))

        api.init("first", "secret", callback)
        // The second init is ignored, so the key stays 'first'; destroy then clears the tags and
        // lets a new init take effect.
        api.init("second", "other", callback)
        api.setLanguageTag("de", "fr")
        assertTrue(api.isInit())
        assertEquals("first", api.getAppKey())
        assertEquals("de" to "fr", api.getSourceLanguage() to api.getTargetLanguage())
        assertEquals(false, api.isAccessibilityEnabled(app))

        api.destroy()
        api.init("second", "other", callback)
        assertEquals("second", api.getAppKey())
        assertNull(api.getTargetLanguage())
    }
}
