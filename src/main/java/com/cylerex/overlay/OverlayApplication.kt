package com.cylerex.overlay

import analytics.FloatingStateMachine
import android.app.Application
import app.floating.FloatingOverlay
import app.floating.STORE_KEY_FLOATING_VISIBLE
import app.system.TextSpeaker
import com.cylerex.translate.kv.KeyValue
import messagebus.EventBusHolder

/**
 * The start: hands the application to the singletons, joins the relay to the event bus and shows
 * the floating bubble unless the user closed it.
 */
class OverlayApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // The singletons get the application before anything below can use them.
        FloatingOverlay.mApplication = this
        TextSpeaker.mApplication = this
        KeyValue.context = this
        // Avoids registering the same subscriber twice, as onCreate can run again (the close test
        // calls it).
        EventBusHolder.getEventBus().takeUnless { it.isRegistered(FloatingOverlay) }?.register(FloatingOverlay)
        EventBusHolder.subscribe { EventBusHolder.getEventBus().post(it) }
        // Missing preferences or a never-saved flag both count as visible; only a stored false
        // hides the bubble.
        if (KeyValue.defaultSharedPrefer()?.getBoolean(STORE_KEY_FLOATING_VISIBLE, true) != false) {
            FloatingStateMachine.dispatch(100)
        }
    }
}
