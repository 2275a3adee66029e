/*
 * Exercises AccessService and the app's helper checks under Robolectric, with the EnglishToFrench
 * rule starting the server and the API. Service callbacks are called directly, some through
 * reflection. Results are observed on three channels: local broadcasts recorded from construction,
 * messages on EventBusHolder's relay caught by relayed, and shared state such as FlagHolder and
 * AccessService.isAccessibilityServiceRun. The helper checks read Settings, connectivity and
 * process importance, which the test sets up through Robolectric's shadows.
 */
package com.cylerex.overlay.service

import android.app.ActivityManager.RunningAppProcessInfo
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Message
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import androidx.preference.PreferenceManager
import app.evdatra.job
import app.evdatra.translateNodes
import app.floating.FloatingOverlay
import app.floating.isForeground
import app.system.isAccessServiceEnabled
import app.system.isNetworkConnected
import app.system.isOverlayPermitted
import app.ui2.FlagHolder
import com.cylerex.media.projection.ui.EvdaTraActivity
import com.cylerex.open.global.GlobalTranslateApi
import com.cylerex.overlay.EnglishToFrench
import com.cylerex.overlay.node
import com.cylerex.overlay.recordBroadcasts
import com.cylerex.overlay.screen
import com.cylerex.overlay.waitFor
import kotlinx.coroutines.runBlocking
import messagebus.EventBusHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AccessServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val service = Robolectric.setupService(AccessService::class.java)
    private val broadcasts = recordBroadcasts(AccessService.BROADCAST_ACTION_SERVICE_CONNECTED,
        "com.cylerex.overlay.service#BROADCAST_ACTION_UN_BIND", "com.cylerex.overlay.service#BROADCAST_ACTION_RE_BIND",
        AccessService.BROADCAST_ACTION_DESTROY, AccessService.BROADCAST_ACTION_PACKAGE_CHANGED)

    @get:Rule
    val translating = EnglishToFrench()

    /**
     * Subscribes to the relay, runs the action, waits up to two seconds for a message with the
     * given what, then unsubscribes; runCatching turns the timeout into a null return, which is
     * how the init test checks that nothing was relayed.
     */
    private fun relayed(what: Int, action: () -> Unit): Message? {
        val messages = mutableListOf<Message>()
        val subscription = EventBusHolder.messageRelay.value.subscribe { messages += it }
        action()
        runCatching { waitFor(2_000) { messages.any { it.what == what } } }
        subscription.dispose()
        return messages.firstOrNull { it.what == what }
    }

    /**
     * Counter kept in default preferences, starting at 0; the test expects each onServiceConnected
     * call to add one, so two calls give 2.
     */
    private fun setupCount() = PreferenceManager.getDefaultSharedPreferences(app).getInt("key_accessibility_service_setup_count", 0)

    @Test
    fun connectionEventsAndActionsAreReported() {
        // Called by reflection; connecting twice gives two connected broadcasts and sets both the
        // flag and the running field.
        ReflectionHelpers.callInstanceMethod<Unit>(service, "onServiceConnected")
        ReflectionHelpers.callInstanceMethod<Unit>(service, "onServiceConnected")
        waitFor { FlagHolder.getFlag().value == true }
        assertTrue(AccessService.isAccessibilityServiceRun)
        assertEquals(2, setupCount())
        // Unbind clears the flag and the running field; rebind sets the field back.
        service.onUnbind(null)
        waitFor { FlagHolder.getFlag().value == false }
        assertFalse(AccessService.isAccessibilityServiceRun)
        service.onRebind(null)
        assertTrue(AccessService.isAccessibilityServiceRun)

        val event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = "com.example.host" }
        // Renaming the event after the call does not change the relayed value: message 30 holds
        // the package name as it was when the event arrived.
        assertEquals("com.example.host", relayed(30) { service.onAccessibilityEvent(event); event.packageName = "com.example.next" }?.obj)

        shadowOf(service).setRootInActiveWindow(screen(node("android.widget.TextView", "Hello")))
        // ACTION_DOWN collects the text nodes under the active window's root and relays them as a
        // set in message 10; the bubble container then holds that very set instance.
        val nodes = relayed(10) { service.onStartCommand(Intent("com.cylerex.overlay.core.AccessService#ACTION_DOWN"), 0, 1) }?.obj
        assertEquals(listOf("Hello"), (nodes as Set<*>).map { (it as android.view.accessibility.AccessibilityNodeInfo).text.toString() })
        waitFor { FloatingOverlay.mContainer.nodeInfoSet === nodes }

        service.onDestroy()
        // Six broadcasts in all: two connects, unbind, rebind, the package change caused by the
        // window event above, then destroy; the package extra is read as a CharSequence.
        waitFor { broadcasts.size == 6 }
        assertEquals(listOf(AccessService.BROADCAST_ACTION_SERVICE_CONNECTED, AccessService.BROADCAST_ACTION_SERVICE_CONNECTED,
            "com.cylerex.overlay.service#BROADCAST_ACTION_UN_BIND", "com.cylerex.overlay.service#BROADCAST_ACTION_RE_BIND",
            AccessService.BROADCAST_ACTION_PACKAGE_CHANGED, AccessService.BROADCAST_ACTION_DESTROY), broadcasts.map { it.action })
        assertEquals("com.example.host", broadcasts[4].getCharSequenceExtra(AccessService.EXTRA_PACKAGE_NAME))
        assertFalse(AccessService.isAccessibilityServiceRun)
    }

    @Test
    fun windowChangesAreRelayedOnlyAfterInit() {
        // With the API destroyed, a window change relays nothing, so relayed returns null after
        // its wait.
        GlobalTranslateApi.instance.destroy()
        val event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = "com.example.host" }
        assertEquals(null, relayed(30) { service.onAccessibilityEvent(event) })
    }

    @Test
    fun nodeSetOutsideMiuiGoesToWholeScreenTranslation() {
        // translateNodes starts a job and, on this runtime, the whole-screen activity; the job
        // must then complete.
        app.translateNodes(linkedSetOf(node("android.widget.TextView", "Hello world")))
        val translation = job!!
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(EvdaTraActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        waitFor { translation.isCompleted }
    }

    @Test
    fun checksAnswerAsTheirCodeSays() {
        // Overlay permission follows the Settings shadow directly.
        ShadowSettings.setCanDrawOverlays(false)
        assertFalse(app.isOverlayPermitted())
        ShadowSettings.setCanDrawOverlays(true)
        assertTrue(app.isOverlayPermitted())

        // Enabled requires both the service listed in the colon-separated enabled-services setting
        // and the running field set to true; listed but not running gives false.
        Settings.Secure.putInt(app.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "other/.Service:${app.packageName}/${AccessService::class.java.name}")
        AccessService.isAccessibilityServiceRun = false
        assertFalse(app.isAccessServiceEnabled())
        AccessService.isAccessibilityServiceRun = true
        assertTrue(app.isAccessServiceEnabled())

        // Connected while an active network exists; with none, the check gives false.
        assertTrue(app.isNetworkConnected())
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertFalse(app.isNetworkConnected())

        fun process(name: String, importance: Int) = RunningAppProcessInfo().apply { processName = name; this.importance = importance }
        // True when the app's own process has foreground importance; service importance or a null
        // list gives false.
        runBlocking {
            assertTrue(isForeground(listOf(process("other", 100), process(app.packageName, RunningAppProcessInfo.IMPORTANCE_FOREGROUND)), app))
            assertFalse(isForeground(listOf(process(app.packageName, RunningAppProcessInfo.IMPORTANCE_SERVICE)), app))
            assertFalse(isForeground(null, app))
        }
    }
}
