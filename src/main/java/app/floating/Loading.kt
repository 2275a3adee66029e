package app.floating

import android.view.View

/**
 * Shows the bubble's busy look (its progress ring over the handle) while text is worked on.
 */
fun showLoading() {
    // Changes a view, so it must be called on the main thread.
    FloatingOverlay.mBinding.loading.visibility = View.VISIBLE
}

/**
 * Takes the busy look away again.
 */
fun hideLoading() {
    // GONE, so the ring no longer takes layout space.
    FloatingOverlay.mBinding.loading.visibility = View.GONE
}
