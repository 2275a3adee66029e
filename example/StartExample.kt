package example

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import android.view.WindowManager
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.IntentCompat
import app.floating.FloatingOverlay
import app.ui.TranslatedNode
import com.cylerex.open.global.GlobalTranslateApi
import com.cylerex.open.global.ICallback
import com.cylerex.overlay.R
import com.cylerex.overlay.service.AccessService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import translationserver.TranslationServer

/**
 * Plays the host: Robolectric creates the app as a device would, and this prints the windows the
 * start put on screen. Then, as an API caller, it translates a screen of text views and prints
 * the nodes the translation screen receives. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE))
        waitFor { windows.views.isNotEmpty() }
        windows.views.forEach {
            val lp = it.layoutParams as WindowManager.LayoutParams
            println("window: ${it.javaClass.name} at (${lp.x}, ${lp.y}) type=${lp.type} bubble=${it === FloatingOverlay.mContainer}")
        }

        val server = TranslationServer(Uri.parse(app.getString(R.string.translate_server_url)).port).start()
        val controller = Robolectric.buildActivity(Activity::class.java).create()
        val host = controller.get()
        val layout = LinearLayout(host).apply { orientation = LinearLayout.VERTICAL }
        listOf("Hello world", "Good morning", "The cat and the dog").forEach { layout.addView(TextView(host).apply { text = it }) }
        host.setContentView(layout)
        controller.start().resume().visible()
        shadowOf(Looper.getMainLooper()).idle()
        // What the device's accessibility framework would hand the service: a node per view.
        fun nodeOf(view: android.view.View) = AccessibilityNodeInfo.obtain().apply {
            className = view.javaClass.name
            text = (view as? TextView)?.text
            packageName = host.packageName
            isVisibleToUser = view.isShown
            setBoundsInScreen(Rect().also { view.getGlobalVisibleRect(it) })
        }
        val root = nodeOf(layout)
        for (i in 0 until layout.childCount) shadowOf(root).addChild(nodeOf(layout.getChildAt(i)))
        val service = Robolectric.setupService(AccessService::class.java)
        shadowOf(service).setRootInActiveWindow(root)

        ShadowSettings.setCanDrawOverlays(true)
        GlobalTranslateApi.instance.init("example-key", "example-secret", object : ICallback {
            override fun callback(code: Int, message: String?) = println("callback: $code $message")
        })
        GlobalTranslateApi.instance.setLanguageTag(null, "fr")
        GlobalTranslateApi.instance.startGlobalTranslate(app)
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 1)

        var shown: android.content.Intent? = null
        waitFor { shadowOf(app).nextStartedActivity?.also { shown = it } != null }
        println("started: ${shown?.component?.className}")
        shown?.let { IntentCompat.getParcelableArrayListExtra(it, "nodes", TranslatedNode::class.java) }?.forEach {
            println("node: \"${it.text}\" -> \"${it.translation}\" status=${it.status} bounds=${it.rect.toShortString()}")
        }
        server.stop()
    }
}
