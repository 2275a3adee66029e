/*
 * Checks that code 170 leaves the bubble attached until its close animation ends, then removes it
 * and stores it as hidden. It also checks that running the start again does not show it.
 */
package app.floating

import analytics.FloatingStateMachine
import com.cylerex.overlay.OverlayApplication
import com.cylerex.overlay.later
import com.cylerex.overlay.waitFor
import com.cylerex.translate.kv.KeyValue
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Apart from the other bubble tests: the window it removes must be one this test's host added. */
@RunWith(RobolectricTestRunner::class)
class FloatingBubbleCloseTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun closeAnimatesTheBubbleAwayAndTheNextStartKeepsItHidden() {
        waitFor { FloatingOverlay.isContainerAttached() }
        FloatingStateMachine.dispatch(170)
        // The bubble is still attached right after the dispatch, because removal waits for the
        // animation to end.
        assertTrue(FloatingOverlay.isContainerAttached())
        later(300)
        assertFalse(FloatingOverlay.isContainerAttached())
        // The flag is read with true as the default, the same default OverlayApplication uses, so
        // false here means it was written.
        assertFalse(KeyValue.defaultSharedPrefer()!!.getBoolean(STORE_KEY_FLOATING_VISIBLE, true))

        (app as OverlayApplication).onCreate()
        later(300)
        assertFalse(FloatingOverlay.isContainerAttached())
    }
}
