package app.floating

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

/**
 * Removes the bubble from the window once its close animation has ended.
 */
class AnimatorEndListener : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        // Skipped when the bubble is already detached, since removeView throws for a view that is
        // not attached.
        FloatingOverlay.mContainer.takeIf { it.isAttachedToWindow }?.let {
            FloatingOverlay.mWindowManager.removeView(it)
        }
    }
}
