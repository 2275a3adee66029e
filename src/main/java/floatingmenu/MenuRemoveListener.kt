/*
 * Removes the floating menu's overlay view once the animation it listens to ends, then clears the
 * cached menuView so the next show inflates a new view. The other callbacks do nothing.
 */
package floatingmenu

import android.animation.Animator
import android.content.Context
import android.view.WindowManager

class MenuRemoveListener(private val menu: FloatingMenu) : Animator.AnimatorListener {
    override fun onAnimationStart(animator: Animator?) {

    }

    override fun onAnimationEnd(animator: Animator?) {
        menu.menuView?.apply {
            // A detached view is left alone, and the cache is kept.
            if (isAttachedToWindow) {
                with(context.getSystemService(Context.WINDOW_SERVICE) as WindowManager) {
                    try {
                        removeViewImmediate(this@apply)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // Cleared even when removal threw.
                    menu.menuView = null
                }
            }
        }
    }

    override fun onAnimationCancel(animator: Animator?) {

    }

    override fun onAnimationRepeat(animator: Animator?) {

    }

}
