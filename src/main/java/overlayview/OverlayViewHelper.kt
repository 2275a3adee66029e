package overlayview

import analytics.FloatingStateMachine
import android.content.Context
import android.view.View
import app.floating.FloatingOverlay

object OverlayViewHelper {

    /**
     * The bubble shows its busy look while a translation runs (code 150).
     */
    fun showAnimation(context: Context) {
        // The bubble changes once subscribers receive code 150 from the event bus.
        FloatingStateMachine.dispatch(150)
    }

    fun getOverlayView(context: Context): View = FloatingOverlay.mContainer
}
