/*
 * Posts node sets on the event bus as a Message with what 20, and checks the per-node translation
 * overlays that appear as windows: which nodes get one, what each shows, and how an outside touch
 * ends collecting. Before each test, the MIUI version property is overridden, so RomChecker takes
 * the device as MIUI, and code 160 is dispatched. The EnglishToFrench rule supplies the
 * translations.
 */
package app.floating

import analytics.FloatingStateMachine
import android.graphics.Rect
import android.os.Message
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.TextView
import com.cylerex.overlay.EnglishToFrench
import com.cylerex.overlay.R
import com.cylerex.overlay.later
import com.cylerex.overlay.node
import com.cylerex.overlay.waitFor
import com.cylerex.overlay.windowViews
import messagebus.EventBusHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemProperties

@RunWith(RobolectricTestRunner::class)
class PerNodeOverlayTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This rectangle is 300 by 40 pixels.
     */
    private val tall = Rect(0, 100, 300, 140)

    @get:Rule
    val translating = EnglishToFrench()

    @Before
    fun setUp() {
        ShadowSystemProperties.override("ro.miui.ui.version.name", "V11")
        FloatingStateMachine.dispatch(160)
    }

    /**
     * Overlay windows are told apart from the other windows by containing the lottie_guide view.
     */
    private fun overlays() = windowViews().filter { it.findViewById<View>(R.id.lottie_guide) != null }

    private fun post(vararg nodes: AccessibilityNodeInfo) =
        EventBusHolder.getEventBus().post(Message.obtain(null, 20, LinkedHashSet(nodes.toList())))

    @Test
    fun eachKeptNodeGetsItsOwnTranslatedOverlay() {
        // Of the 32 nodes posted, 28 overlays are expected: one for "Hello world" and one for each
        // of the 27 "cat" nodes. The 10-pixel-high node, the EditText and both "dog" nodes get
        // none.
        post(node("android.widget.TextView", "Hello world", tall), node("android.widget.TextView", "tiny", Rect(0, 0, 300, 10)),
            node("android.widget.EditText", "typed", tall),
            *Array(29) { node("android.widget.TextView", if (it < 27) "cat" else "dog", tall) })
        waitFor { overlays().size == 28 }
        waitFor { overlays().map { it.findViewById<TextView>(R.id.tv_translation).text.toString() } == listOf("bonjour monde") + List(27) { "chat" } }
        // The first overlay takes its node's size, which is 300 by 40.
        assertEquals(tall.width() to tall.height(), overlays()[0].layoutParams.let { it.width to it.height })
    }

    @Test
    fun outsideTouchRemovesTheOverlaysAndStopsCollecting() {
        post(node("android.widget.TextView", "Hello world", tall))
        waitFor { overlays().size == 1 }
        // An outside touch on one overlay removes all of them. After the start action queued by
        // setUp, the service is then started with the stop action.
        overlays()[0].dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_OUTSIDE, 0f, 0f, 0))
        assertTrue(overlays().isEmpty())
        assertEquals(listOf("#ACTION_NODES_START", "#ACTION_NODES_STOP"),
            List(2) { shadowOf(app).nextStartedService.action!!.substringAfter("AccessService") })

        post(node("android.widget.TextView", "Hello world", tall))
        // A node set posted after collecting has stopped produces no overlay, even after a second.
        later(1000)
        assertTrue(overlays().isEmpty())
    }
}
