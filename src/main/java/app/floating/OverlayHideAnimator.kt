/*
 * Shrinks the shared floating menu's view to 30% scale and fades it to zero alpha over 200 ms,
 * with a MenuRemoveListener for the menu attached to the animation.
 */
package app.floating

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import floatingmenu.MenuRemoveListener

internal object OverlayHideAnimator {

    fun hide() {
        val floatingMenu = FloatingOverlay.mMenuLazy.value
        val currentMenuView = floatingMenu.menuView
        // With no menu view, nothing is animated and no listener is attached.
        if (currentMenuView != null) {
            val animatorScaleX = ObjectAnimator.ofFloat(currentMenuView, "scaleX", 1.0f, 0.3f)
            val animatorScaleY = ObjectAnimator.ofFloat(currentMenuView, "scaleY", 1.0f, 0.3f)
            val animatorAlpha = ObjectAnimator.ofFloat(currentMenuView, "alpha", 1.0f, 0.0f)
            val animatorSet = AnimatorSet()
            animatorSet.playTogether(animatorScaleX, animatorScaleY, animatorAlpha)
            animatorSet.duration = 200
            animatorSet.addListener(MenuRemoveListener(floatingMenu))
            animatorSet.start()
        }
    }
}
