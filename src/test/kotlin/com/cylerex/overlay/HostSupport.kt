package com.cylerex.overlay

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.cylerex.open.global.GlobalTranslateApi
import org.junit.Assert.assertTrue
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import translationserver.TranslationServer
import java.time.Duration

/**
 * Runs the main looper until the condition holds: work posted from Rx and coroutine threads lands
 * there a little later.
 */
fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    // The deadline uses the wall clock, not the looper's clock, because other threads do real work
    // meanwhile.
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        // Gives other threads time to post their results between idles.
        Thread.sleep(20)
    }
    // One last check after the deadline lets a late success pass and makes a failure name the
    // timeout.
    assertTrue("condition not met in $timeoutMs ms", condition())
}

/** The views that are windows now, as the host's window manager holds them. */
fun windowViews(): List<View> =
    Shadow.extract<ShadowWindowManagerImpl>(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE)).views

/** A node as the accessibility service sees it: its class, text and place on screen. */
fun node(className: String, text: String? = null, rect: Rect = Rect(0, 0, 100, 40), visible: Boolean = true): AccessibilityNodeInfo =
    AccessibilityNodeInfo.obtain().apply {
        this.className = className
        this.text = text
        packageName = "com.example.host"
        isVisibleToUser = visible
        setBoundsInScreen(rect)
    }

/** A screen: a ViewGroup root holding the given nodes. */
fun screen(vararg children: AccessibilityNodeInfo): AccessibilityNodeInfo =
    node("android.view.ViewGroup", rect = Rect(0, 0, 1080, 1920)).apply {
        children.forEach { shadowOf(this).addChild(it) }
    }

/** The translation server stand-in at the address of the app's setting. */
fun startServer(): TranslationServer = TranslationServer(
    Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.translate_server_url)).port
).start()

/** Local broadcasts of these actions, as they arrive. */
fun recordBroadcasts(vararg actions: String): List<Intent> {
    val received = mutableListOf<Intent>()
    // The receiver is registered on the local manager only and is never unregistered here, so the
    // list keeps growing for the whole test.
    LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            received += intent
        }
    }, IntentFilter().apply { actions.forEach(::addAction) })
    // Intents are added on the main thread as they are delivered, so read the list after idling.
    return received
}

/** Remembered languages: texts were last read in one, input fields last written in the other. */
fun rememberLanguages(text: String, input: String) {
    // commit writes synchronously, so the values are in place before the next read.
    RuntimeEnvironment.getApplication().getSharedPreferences("prefer_overlay", Context.MODE_PRIVATE).edit()
        .putString("key_overlay_text_language_tag", text).putString("key_overlay_edit_text_language_tag", input).commit()
}

/** Lets the main looper's clock run on, so delayed work falls due. */
fun later(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** The translation server stand-in running and the API set up: English texts go to French. */
class EnglishToFrench : ExternalResource() {
    lateinit var server: TranslationServer

    override fun before() {
        // The server listens on the port of translate_server_url, so the app reaches it.
        server = startServer()
        // Init without a callback. The source tag is en and the target is left null.
        GlobalTranslateApi.instance.init("key", "secret")
        GlobalTranslateApi.instance.setLanguageTag("en", null)
        rememberLanguages("en", "fr")
    }

    override fun after() {
        // Destroying the API lets the next test's init take effect, because the first init wins
        // until destroy.
        server.stop()
        GlobalTranslateApi.instance.destroy()
    }
}
