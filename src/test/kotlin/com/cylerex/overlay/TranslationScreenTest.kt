/*
 * Checks that the whole-screen translation activity finishes on the exit broadcast and then sends
 * the finish broadcast.
 */
package com.cylerex.overlay

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.cylerex.media.projection.ui.EvdaTraActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TranslationScreenTest {

    @Test
    fun closesOnTheExitBroadcastAndTellsItFinished() {
        val app = RuntimeEnvironment.getApplication()
        val finished = recordBroadcasts("com.cylerex.overlay.BROADCAST_ACTION_FLOATING_FINISH_MULTI")
        val controller = Robolectric.buildActivity(EvdaTraActivity::class.java).setup()

        LocalBroadcastManager.getInstance(app).sendBroadcastSync(Intent("com.cylerex.overlay.BROADCAST_ACTION_FLOATING_EXIT_MULTI"))
        assertTrue(controller.get().isFinishing)
        controller.destroy()
        // The finish broadcast is awaited only after destroy(), so the test also passes when it is
        // sent as the activity is torn down.
        waitFor { finished.isNotEmpty() }
    }
}
