package example

import android.content.Context
import android.os.Looper
import android.view.WindowManager
import app.floating.FloatingOverlay
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * Plays the host: Robolectric creates the app as a device would, and this prints the windows the
 * start put on screen. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE))
        val end = System.currentTimeMillis() + 10_000
        while (windows.views.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        windows.views.forEach {
            val lp = it.layoutParams as WindowManager.LayoutParams
            println("window: ${it.javaClass.name} at (${lp.x}, ${lp.y}) type=${lp.type} bubble=${it === FloatingOverlay.mContainer}")
        }
    }
}
