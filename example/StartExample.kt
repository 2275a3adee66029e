/*
 * Runs as a Robolectric test in two halves. First it waits for the windows the application's start
 * adds and prints each one's position, window type and whether it is the bubble container. Then it
 * turns a host activity of three text views into an accessibility node tree and starts the global
 * translation to French. Control passes from startGlobalTranslate to a queued service intent,
 * which is delivered to AccessService by hand, and comes back as a started activity whose "nodes"
 * extra is printed.
 */
package example

import android.app.Activity
import android.graphics.Rect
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
import com.cylerex.overlay.startServer
import com.cylerex.overlay.waitFor
import com.cylerex.overlay.windowViews
import com.cylerex.overlay.service.AccessService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/**
 * Plays the host: Robolectric creates the app as a device would, and this prints the windows the
 * start put on screen. Then, as an API caller, it translates a screen of text views and prints
 * the nodes the translation screen receives. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The start may add its windows after onCreate returns, so this polls, with 20_000 as the
        // limit, until at least one window view exists.
        waitFor(20_000) { windowViews().isNotEmpty() }
        windowViews().forEach {
            val lp = it.layoutParams as WindowManager.LayoutParams
            // bubble compares by identity, so it is true only for the very object held in
            // FloatingOverlay.mContainer.
            println("window: ${it.javaClass.name} at (${lp.x}, ${lp.y}) type=${lp.type} bubble=${it === FloatingOverlay.mContainer}")
        }

        // The server is started before any translation is requested and is stopped as the last
        // step.
        val server = startServer()
        val controller = Robolectric.buildActivity(Activity::class.java).create()
        val host = controller.get()
        val layout = LinearLayout(host).apply { orientation = LinearLayout.VERTICAL }
        listOf("Hello world", "Good morning", "The cat and the dog").forEach { layout.addView(TextView(host).apply { text = it }) }
        host.setContentView(layout)
        // Making the activity visible and idling the main looper runs layout, so isShown and
        // getGlobalVisibleRect return real values for the nodes built below.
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
        // The result is a tree one level deep: the layout's node as root, with one child node per
        // text view.
        for (i in 0 until layout.childCount) shadowOf(root).addChild(nodeOf(layout.getChildAt(i)))
        val service = Robolectric.setupService(AccessService::class.java)
        // The service reads this tree as the content of the active window.
        shadowOf(service).setRootInActiveWindow(root)

        ShadowSettings.setCanDrawOverlays(true)
        GlobalTranslateApi.instance.init("example-key", "example-secret", object : ICallback {
            override fun callback(code: Int, message: String?) = println("callback: $code $message")
        })
        GlobalTranslateApi.instance.setLanguageTag(null, "fr")
        GlobalTranslateApi.instance.startGlobalTranslate(app)
        // Robolectric records started services but does not run them, so the intent that
        // startGlobalTranslate queued is passed to onStartCommand directly.
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 1)

        var shown: android.content.Intent? = null
        // nextStartedActivity removes the intent it returns, so the first non-null intent is kept
        // in shown.
        waitFor(20_000) { shadowOf(app).nextStartedActivity?.also { shown = it } != null }
        println("started: ${shown?.component?.className}")
        // If the extra is missing, the let returns null and nothing is printed.
        shown?.let { IntentCompat.getParcelableArrayListExtra(it, "nodes", TranslatedNode::class.java) }?.forEach {
            println("node: \"${it.text}\" -> \"${it.translation}\" status=${it.status} bounds=${it.rect.toShortString()}")
        }
        server.stop()
    }
}
