/*
 * Shows the translated-nodes screen in Compose and ties its life to the floating overlay through
 * local broadcasts: an exit broadcast finishes it, and its destruction announces a finish
 * broadcast.
 */
package com.cylerex.media.projection.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import content.showContent

class EvdaTraActivity : ComponentActivity() {

    /**
     * Finishes on the exit broadcast; the registration lasts from onCreate to onDestroy.
     */
    private val exitReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "com.cylerex.overlay.BROADCAST_ACTION_FLOATING_EXIT_MULTI" -> {
                    finish()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LocalBroadcastManager.getInstance(applicationContext)
            .registerReceiver(
                exitReceiver, IntentFilter("com.cylerex.overlay.BROADCAST_ACTION_FLOATING_EXIT_MULTI")
            )
        setContent {
            showContent {
                TranslatedNodesContent(this@EvdaTraActivity)
            }
        }
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(applicationContext)
            .unregisterReceiver(exitReceiver)
        // Sent on every destroy, not only one caused by the exit broadcast.
        LocalBroadcastManager.getInstance(applicationContext)
            .sendBroadcast(Intent("com.cylerex.overlay.BROADCAST_ACTION_FLOATING_FINISH_MULTI"))
        super.onDestroy()
        Log.e("Test_Debug", "onDestroy")
    }
}
