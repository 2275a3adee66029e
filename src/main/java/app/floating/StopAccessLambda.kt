/*
 * Shuts down translation: removes the controller's overlays, sends the stop action to the access
 * service, detaches the controller from the shared event bus, and then dispatches a state-machine
 * event.
 */
package app.floating

import android.content.Intent
import analytics.FloatingStateMachine
import com.cylerex.overlay.service.AccessService
import messagebus.EventBusHolder

class StopAccessLambda (private val host: TranslationOverlayController): () -> Unit {
        override fun invoke() {
            host.removeOverlays()
            val context = host.context
            val target = Intent(context, AccessService::class.java)
            target.action = "com.cylerex.overlay.core.AccessService#ACTION_NODES_STOP"
            context.startService(target)
            try {
                // Any exception from the bus is printed and swallowed, so the dispatch below still
                // runs.
                if (EventBusHolder.getEventBus().isRegistered(host)) {
                    synchronized(EventBusHolder.getEventBus()) {
                        EventBusHolder.getEventBus().unregister(host)
                    }
                }
            }catch (e:Exception){
                e.printStackTrace()
            }
            FloatingStateMachine.dispatch(110)
        }
    }
