/*
 * Checks that the test application is OverlayApplication and that starting it opens exactly one
 * window, the FloatingOverlay bubble container.
 */
package com.cylerex.overlay

import app.floating.FloatingOverlay
import com.cylerex.overlay.view.FloatingContainer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun startShowsTheBubbleWindow() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals(OverlayApplication::class.java, app.javaClass)
        // The window appears only after looper work runs, hence the wait.
        waitFor { windowViews().any { it is FloatingContainer } }
        assertEquals(listOf(FloatingOverlay.mContainer), windowViews())
    }
}
