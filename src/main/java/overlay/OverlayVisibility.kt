package overlay

import android.content.Context
import android.view.View
import app.floating.FloatingOverlay

/**
 * Hides the bubble, so that a screen capture does not hold it.
 */
fun hideOverlay(context: Context) {
    // INVISIBLE keeps the window and its place; the bubble is only not drawn.
    FloatingOverlay.mContainer.visibility = View.INVISIBLE
}

fun showOverlay(context: Context) {
    FloatingOverlay.mContainer.visibility = View.VISIBLE
}
