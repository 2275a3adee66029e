package com.cylerex.overlay

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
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
        val broadcasts = LocalBroadcastManager.getInstance(app)
        var finished = false
        broadcasts.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                finished = true
            }
        }, IntentFilter("com.cylerex.overlay.BROADCAST_ACTION_FLOATING_FINISH_MULTI"))
        val controller = Robolectric.buildActivity(EvdaTraActivity::class.java).setup()

        broadcasts.sendBroadcastSync(Intent("com.cylerex.overlay.BROADCAST_ACTION_FLOATING_EXIT_MULTI"))
        assertTrue(controller.get().isFinishing)
        controller.destroy()
        waitFor { finished }
    }
}
