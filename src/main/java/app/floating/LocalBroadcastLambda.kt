/*
 * Sends the given intent through the host's lazily created broadcast manager.
 */
package app.floating

import android.content.Intent

class LocalBroadcastLambda (private val host: TranslationOverlayController, private val intent: Intent){

    suspend operator fun invoke() {
        host.broadcastManagerLazy.value.sendBroadcast(intent)
    }
}
