/*
 * Drives FloatingStateMachine with numeric codes and checks what each code yields: the bubble's
 * views, the started activity or service, the broadcasts and the current state. Each test first
 * waits until the start has attached the bubble container. The two broadcast actions are recorded
 * by recordBroadcasts, which is set up when the test instance is created.
 */
package app.floating

import android.view.View
import android.widget.ImageView
import analytics.FloatingStateMachine
import analytics.FloatingStateMachine.MachineState
import com.cylerex.media.projection.ui.ProjectionPermissionActivity
import com.cylerex.overlay.R
import com.cylerex.overlay.later
import com.cylerex.overlay.recordBroadcasts
import com.cylerex.overlay.service.AccessService
import com.cylerex.overlay.waitFor
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FloatingBubbleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val received = recordBroadcasts("ACTION_SETUP_MULTI_TRANSLATE", "com.cylerex.overlay.BROADCAST_ACTION_FLOATING_EXIT_MULTI")
    /**
     * This is a getter, so each read maps all the records received so far.
     */
    private val broadcasts get() = received.map { it.action }

    @Before
    fun setUp() {
        waitFor { FloatingOverlay.isContainerAttached() }
    }

    /**
     * Compares the resource id that Robolectric's shadow says the handle's drawable was created
     * from.
     */
    private fun handleIcon() = shadowOf(FloatingOverlay.mHandle.drawable).createdFromResId

    @Test
    fun codesChangeTheBubbleAsTheirBranchSays() {
        FloatingStateMachine.dispatch(110)
        assertEquals(R.drawable.float_state_static_light, handleIcon())
        assertEquals(ImageView.ScaleType.CENTER, FloatingOverlay.mHandle.scaleType)

        // Code 130 shows the icon, hides the handle and starts the projection permission activity.
        // Code 131 swaps the icon and handle back.
        FloatingStateMachine.dispatch(130)
        assertEquals(View.VISIBLE, FloatingOverlay.mIcon.visibility)
        assertEquals(View.INVISIBLE, FloatingOverlay.mHandle.visibility)
        assertEquals(ProjectionPermissionActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        FloatingStateMachine.dispatch(131)
        assertEquals(View.INVISIBLE, FloatingOverlay.mIcon.visibility)
        assertEquals(View.VISIBLE, FloatingOverlay.mHandle.visibility)

        FloatingStateMachine.dispatch(140)
        assertEquals(R.drawable.float_state_working_find_location, handleIcon())

        // The busy ring is shown and hidden asynchronously, so these lines poll instead of
        // asserting at once.
        FloatingStateMachine.dispatch(150)
        waitFor { FloatingOverlay.mBinding.loading.visibility == View.VISIBLE }
        FloatingStateMachine.dispatch(151)
        waitFor { FloatingOverlay.mBinding.loading.visibility == View.GONE }

        // Code 160 dims the highlighted handle to alpha 0.3, starts AccessService with the
        // nodes-start action and broadcasts the multi-translate setup. Code 161 restores alpha 1
        // and broadcasts the exit.
        FloatingStateMachine.dispatch(160)
        assertEquals(R.drawable.float_state_highlight, handleIcon())
        assertEquals(0.3f, FloatingOverlay.mHandle.alpha)
        assertEquals("com.cylerex.overlay.core.AccessService#ACTION_NODES_START", shadowOf(app).nextStartedService.action)
        waitFor { "ACTION_SETUP_MULTI_TRANSLATE" in broadcasts }

        FloatingStateMachine.dispatch(161)
        assertEquals(1f, FloatingOverlay.mHandle.alpha)
        waitFor { "com.cylerex.overlay.BROADCAST_ACTION_FLOATING_EXIT_MULTI" in broadcasts }
    }

    @Test
    fun eachCodeLeadsToItsState() {
        // mapOf keeps insertion order, so the codes run in the written sequence. Both 160 and 140
        // lead to StartState.
        mapOf(160 to MachineState.StartState, 140 to MachineState.StartState, 161 to MachineState.StopState,
            100 to MachineState.IdleState).forEach { (code, state) ->
            FloatingStateMachine.dispatch(code)
            assertEquals("after $code", state, FloatingStateMachine.currentState)
        }
        // A click on the container, not a dispatched code, moves the machine to ClickEvent.
        FloatingOverlay.mContainer.performClick()
        assertEquals(MachineState.EventState.ClickEvent, FloatingStateMachine.currentState)
    }

    @Test
    fun idleIconFollowsTheSideOfTheScreen() {
        // Putting x at 0 gives the left idle icon, and putting x at the width minus 10 gives the
        // right one.
        FloatingOverlay.mLayoutParams.x = 0
        FloatingStateMachine.dispatch(100)
        assertEquals(R.drawable.float_state_idle_left, handleIcon())
        FloatingOverlay.mLayoutParams.x = app.resources.displayMetrics.widthPixels - 10
        FloatingStateMachine.dispatch(100)
        assertEquals(R.drawable.float_state_idle_right, handleIcon())
    }

    @Test
    fun fadeReturnsToIdleAfterThreeSeconds() {
        // Code 161 comes first so the fade starts from StopState. Code 120 sets the handle to
        // alpha 0.5, the state is still StopState after 2900 ms and is IdleState after 3100 ms.
        FloatingStateMachine.dispatch(161)
        FloatingStateMachine.dispatch(120)
        assertEquals(0.5f, FloatingOverlay.mHandle.alpha)
        later(2900)
        assertEquals(MachineState.StopState, FloatingStateMachine.currentState)
        later(200)
        assertEquals(MachineState.IdleState, FloatingStateMachine.currentState)
    }

    @Test
    fun clipboardTurnsToLightOnlyFromTheErrorState() {
        // From a non-error state, the clipboard icon is still shown after 5.1 s.
        FloatingStateMachine.dispatch(180)
        assertEquals(R.drawable.float_state_static_clipboard, handleIcon())
        later(5100)
        assertEquals(R.drawable.float_state_static_clipboard, handleIcon())

        // transition sets the state directly and posts nothing on the event bus, unlike dispatch.
        FloatingStateMachine.transitions.transition(MachineState.ErrorState)
        FloatingStateMachine.dispatch(180)
        later(5100)
        assertEquals(R.drawable.float_state_static_light, handleIcon())
    }
}
