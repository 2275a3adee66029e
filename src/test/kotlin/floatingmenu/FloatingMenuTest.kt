package floatingmenu

import android.content.Intent
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import analytics.FloatingStateMachine
import analytics.FloatingStateMachine.MachineState
import app.floating.FloatingOverlay
import com.cylerex.overlay.R
import com.cylerex.overlay.later
import com.cylerex.overlay.recordBroadcasts
import com.cylerex.overlay.service.AccessService
import com.cylerex.overlay.view.menu.MenuView
import com.cylerex.overlay.windowViews
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FloatingMenuTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test, so each test records only its own broadcasts.
     */
    private val received = recordBroadcasts("ACTION_MENU_SHOW", "ACTION_MENU_CLICK_PHOTO", "ACTION_MENU_CLICK_TRANS_ALL",
        "ACTION_MENU_CLICK_SETTING", "com.cylerex.overlay.BROADCAST_ACTION_FLOATING_OPEN", "action_broadcast_request_accessibility")
    private val broadcasts get() = received.map { it.action }
    /**
     * In pixels, at the test display's density.
     */
    private val menuSize = app.resources.getDimension(R.dimen.dp276)

    /**
     * A click on the bubble opens the menu as a window view; exactly one must exist.
     */
    private fun showMenu(): MenuView {
        FloatingOverlay.mContainer.performClick()
        later(10)
        return windowViews().filterIsInstance<MenuView>().single()
    }

    /**
     * After 300 ms the menu must be gone from the windows and its reference cleared.
     */
    private fun assertClosed() {
        later(300)
        assertTrue(windowViews().none { it is MenuView })
        assertNull(FloatingOverlay.mMenuLazy.value.menuView)
    }

    @Test
    fun bubbleClickShowsTheMenuAndAnItemSendsItsBroadcastAndCodeAndClosesIt() {
        val menu = showMenu()
        assertEquals(MachineState.EventState.ClickEvent, FloatingStateMachine.currentState)
        assertTrue("ACTION_MENU_SHOW" in broadcasts)

        // tv_move sends the photo broadcast and resets the handle to its static light image.
        menu.findViewById<View>(R.id.tv_move).performClick()
        later(10)
        assertTrue("ACTION_MENU_CLICK_PHOTO" in broadcasts)
        assertEquals(R.drawable.float_state_static_light, shadowOf(FloatingOverlay.mHandle.drawable).createdFromResId)
        assertClosed()
    }

    @Test
    fun menuIsCentredWithItsItemsOnACircle() {
        val menu = showMenu()
        val ring = menu.findViewById<View>(R.id.floating_menu)
        val metrics = app.resources.displayMetrics
        // Centred across and a third of the leftover height down: a 1080 px wide, 2340 px high
        // screen and an 828 px menu give x = 126, y = 504.
        assertEquals((metrics.widthPixels - menuSize) / 2, ring.x, 1f)
        assertEquals((metrics.heightPixels - menuSize) / 3, ring.y, 1f)
        // The search item stays hidden.
        assertEquals(View.GONE, menu.findViewById<View>(R.id.tv_search).visibility)
        // ConstraintLayout circle angles run clockwise from the top: trans_all top, move right,
        // close bottom, setting left.
        assertEquals(listOf(0f, 90f, 180f, 270f), listOf(R.id.tv_trans_all, R.id.tv_move, R.id.tv_close, R.id.tv_setting)
            .map { (menu.findViewById<View>(it).layoutParams as ConstraintLayout.LayoutParams).circleAngle })

        // A touch outside the menu closes it.
        menu.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_OUTSIDE, 0f, 0f, 0))
        assertClosed()
    }

    @Test
    fun menuMirrorsRightToLeftAndRecentresOnAConfigurationChange() {
        val default = Locale.getDefault()
        try {
            // Right-to-left locale; the ring must still be centred.
            Locale.setDefault(Locale("ar"))
            val ring = showMenu().findViewById<View>(R.id.floating_menu)
            val centred = (app.resources.displayMetrics.widthPixels - menuSize) / 2
            assertEquals(centred, ring.x, 1f)
            // Moved off centre so the recentring on a configuration change can be seen.
            ring.x = 0f
            app.sendBroadcast(Intent(Intent.ACTION_CONFIGURATION_CHANGED))
            later(10)
            assertEquals(centred, ring.x, 1f)
        } finally {
            Locale.setDefault(default)
        }
        // The menu is still open here; dispatching 110 must close it.
        FloatingStateMachine.dispatch(110)
        assertClosed()
    }

    @Test
    fun translateAllAsksForAccessibilityOrStartsTheWholeScreenTranslation() {
        FloatingStateMachine.dispatch(161)
        val menu = showMenu()
        menu.findViewById<View>(R.id.tv_trans_all).performClick()
        // Without accessibility enabled, the click ends in a request for it, after the show, open
        // and click broadcasts, in that order.
        later(700)
        assertEquals(listOf("ACTION_MENU_SHOW", "com.cylerex.overlay.BROADCAST_ACTION_FLOATING_OPEN", "ACTION_MENU_CLICK_TRANS_ALL",
            "action_broadcast_request_accessibility"), broadcasts)
        assertEquals(MachineState.EventState.ClickEvent, FloatingStateMachine.currentState)

        // Both the service flag and the secure settings mark the service as enabled.
        AccessService.isAccessibilityServiceRun = true
        Settings.Secure.putInt(app.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "${app.packageName}/${AccessService::class.java.name}")
        menu.findViewById<View>(R.id.tv_trans_all).performClick()
        // Translation starts between 500 and 700 ms after the click, when the state returns to
        // StartState.
        later(500)
        assertEquals(MachineState.EventState.ClickEvent, FloatingStateMachine.currentState)
        later(200)
        assertEquals(MachineState.StartState, FloatingStateMachine.currentState)
        // The first four broadcasts came from the first click; no new request follows.
        assertFalse("action_broadcast_request_accessibility" in broadcasts.drop(4))
        assertClosed()
    }

    @Test
    fun settingsOpensTheMainScreen() {
        showMenu().findViewById<View>(R.id.tv_setting).performClick()
        later(10)
        assertEquals("com.cylerex.translate.ACTION_FOR_MAIN", shadowOf(app).nextStartedActivity.action)
        assertTrue("ACTION_MENU_CLICK_SETTING" in broadcasts)
        assertClosed()
    }
}
