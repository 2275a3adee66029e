/*
 * Dismisses the shared floating menu, initializing the lazy menu first if needed.
 */
package app.floating

object OverlayDismisser {

    fun dismiss() {
        val floatingMenu = FloatingOverlay.mMenuLazy.value
        floatingMenu.dismiss(FloatingOverlay.mApplication)
    }
}
