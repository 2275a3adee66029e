/*
 * Follows whole-screen translation end to end. A built accessibility tree goes into AccessService,
 * the service collects its text nodes, and the local server translates them. EvdaTraActivity is
 * then started with TranslatedNode items, which it draws at their bounds. setUp starts the server,
 * allows overlays and initialises the API, and tearDown undoes these steps, so each test begins
 * with a fresh API. translate drives the start path and shownIntent waits for the started
 * activity, while collect stops at the relayed node set so that the collection rules can be
 * checked alone.
 */
package com.cylerex.overlay.service

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Message
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.TextView
import androidx.core.content.IntentCompat
import androidx.lifecycle.ViewModelProvider
import app.ui.TranslatedNode
import app.ui.TranslationViewModel
import com.cylerex.media.projection.ui.EvdaTraActivity
import com.cylerex.open.global.GlobalTranslateApi
import com.cylerex.overlay.R
import com.cylerex.overlay.node
import com.cylerex.overlay.recordBroadcasts
import com.cylerex.overlay.screen
import com.cylerex.overlay.startServer
import com.cylerex.overlay.waitFor
import java.util.Locale
import messagebus.EventBusHolder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import translationserver.TranslationServer

@RunWith(RobolectricTestRunner::class)
class WholeScreenTranslationTest {
    private val app = RuntimeEnvironment.getApplication()
    private val service = Robolectric.setupService(AccessService::class.java)
    private val api = GlobalTranslateApi.instance
    private lateinit var server: TranslationServer

    @Before
    fun setUp() {
        server = startServer()
        // Without overlay permission, startGlobalTranslate reports an error and starts nothing.
        ShadowSettings.setCanDrawOverlays(true)
        api.init("key", "secret")
    }

    @After
    fun tearDown() {
        server.stop()
        api.destroy()
    }

    /**
     * startGlobalTranslate only records a service start, so the recorded intent is handed to the
     * service by hand; the root is set first so that the service finds it when the command runs.
     */
    private fun translate(root: AccessibilityNodeInfo) {
        shadowOf(service).setRootInActiveWindow(root)
        api.startGlobalTranslate(app)
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 1)
    }

    /**
     * nextStartedActivity removes the intent it returns, so each poll sees only a newer start; the
     * loop keeps the first non-null one.
     */
    private fun shownIntent(): Intent {
        var intent: Intent? = null
        waitFor { shadowOf(app).nextStartedActivity?.also { intent = it } != null }
        return intent!!
    }

    private fun nodesOf(intent: Intent) =
        IntentCompat.getParcelableArrayListExtra(intent, "nodes", TranslatedNode::class.java)!!

    /**
     * Depth-first list of every TextView under a view, in child order.
     */
    private fun textViews(view: View): List<TextView> = when (view) {
        is TextView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { textViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun texts(view: View) = textViews(view).map { it.text.toString() }

    /**
     * Collection only: sends ACTION_DOWN and returns the node set relayed in message 10, with no
     * translation or activity.
     */
    private fun collect(root: AccessibilityNodeInfo): Set<AccessibilityNodeInfo> {
        val messages = mutableListOf<Message>()
        val subscription = EventBusHolder.messageRelay.value.subscribe { messages += it }
        shadowOf(service).setRootInActiveWindow(root)
        service.onStartCommand(Intent("com.cylerex.overlay.core.AccessService#ACTION_DOWN"), 0, 1)
        waitFor { messages.any { it.what == 10 } }
        subscription.dispose()
        @Suppress("UNCHECKED_CAST")
        return messages.first { it.what == 10 }.obj as Set<AccessibilityNodeInfo>
    }

    @Test
    fun screenOfTextViewsIsTranslatedAndDrawnAtItsBoundsUntilTapped() {
        // No source tag and a French target; the server translates the texts below.
        api.setLanguageTag(null, "fr")
        val hello = Rect(40, 300, 640, 360)
        val morning = Rect(40, 500, 640, 560)
        translate(screen(node("android.widget.TextView", "Hello world", hello), node("android.widget.TextView", "Good morning!", morning)))

        val intent = shownIntent()
        assertEquals(EvdaTraActivity::class.java.name, intent.component?.className)
        val nodes = nodesOf(intent)
        assertEquals(listOf("Hello world", "Good morning!"), nodes.map { it.text })
        assertEquals(listOf("bonjour monde", "bon matin!"), nodes.map { it.translation })
        // Status 1 marks a successful translation, and each node keeps its screen bounds.
        assertEquals(listOf(1, 1), nodes.map { it.status })
        assertEquals(listOf(hello, morning), nodes.map { it.rect })

        val activity = Robolectric.buildActivity(EvdaTraActivity::class.java, intent).setup().get()
        waitFor { texts(activity.window.decorView).containsAll(listOf("bonjour monde", "bon matin!")) }
        val decor = activity.window.decorView
        // A tap at (5, 5), outside both nodes' bounds, finishes the activity.
        decor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        decor.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 5f, 5f, 0))
        waitFor { activity.isFinishing }
        // No log line may contain the source text or its translation.
        assertTrue(ShadowLog.getLogs().none { "Hello world" in it.msg || "bonjour" in it.msg })
    }

    @Test
    fun drawnItemsFollowTheNodeListWhenItChanges() {
        val at = Rect(40, 300, 640, 360)
        val intent = Intent(app, EvdaTraActivity::class.java)
            .putParcelableArrayListExtra("nodes", arrayListOf(TranslatedNode("Hello", "bonjour", 1, at)))
        val activity = Robolectric.buildActivity(EvdaTraActivity::class.java, intent).setup().get()
        waitFor { "bonjour" in texts(activity.window.decorView) }
        // Replacing the ViewModel's node list redraws the items: a node with no translation and
        // status -1 becomes the gray error text.
        ViewModelProvider(activity)[TranslationViewModel::class.java].nodes.value = listOf(TranslatedNode("Hello", null, -1, at))
        val error = app.getString(R.string.text_translating_error)
        waitFor { error in texts(activity.window.decorView) }
        val item = textViews(activity.window.decorView).single { it.text.toString() == error }
        assertEquals(app.getColor(R.color.color_floating_failure_gray), item.currentTextColor)
    }

    @Test
    fun nodesAreCollectedByTheirRules() {
        // The hidden layout itself is left out, but its visible child is still collected.
        val invisible = node("android.widget.LinearLayout", "hidden", visible = false).apply {
            shadowOf(this).addChild(node("android.widget.TextView", "inside hidden"))
        }
        val described = node("android.view.View").apply { contentDescription = "drawn icon"; drawingOrder = 1 }
        val undrawn = node("android.view.View").apply { contentDescription = "undrawn"; drawingOrder = 0 }
        val group = node("android.view.ViewGroup").apply { contentDescription = "group" }
        val collected = collect(screen(
            node("android.widget.TextView", "text"), invisible, described, undrawn, group,
            node("android.widget.ImageView", "image"), node("android.widget.ImageButton", "image button"),
            node("android.webkit.WebView", "web"), node("android.widget.SeekBar", "seek"),
            node("android.widget.ProgressBar", "progress"), node("android.widget.VideoView", "video"),
            node("android.widget.Button", "button"),
        ))
        // Expected set, in tree order: the text view, a plain View only when it has a description
        // and a non-zero drawing order, a ViewGroup with a description, and the Button; the image,
        // web, seek, progress and video views are skipped even though they have text.
        assertEquals(listOf("text", "inside hidden", "drawn icon", "group", "button"),
            collected.map { (it.text ?: it.contentDescription).toString() })
    }

    @Test
    fun collectionStopsPastAHundredNodes() {
        // 150 text views give 101 nodes, so collection stops once it has passed 100.
        val many = collect(screen(*Array(150) { node("android.widget.TextView", "line $it") }))
        assertEquals(101, many.size)
    }

    @Test
    fun failedTranslationIsMarkedAndShownAsAnError() {
        // With the server down the activity still opens, with status -1 and the error text drawn.
        server.stop()
        translate(screen(node("android.widget.TextView", "Hello world")))
        val intent = shownIntent()
        assertEquals(listOf(-1), nodesOf(intent).map { it.status })
        val activity = Robolectric.buildActivity(EvdaTraActivity::class.java, intent).setup().get()
        waitFor { app.getString(R.string.text_translating_error) in texts(activity.window.decorView) }
    }

    @Test
    fun noNodeGivesAToastAndTheFinishBroadcast() {
        val finished = recordBroadcasts("com.cylerex.overlay.BROADCAST_ACTION_FLOATING_FINISH_MULTI")
        // A screen holding only an image view yields no node: an error toast, the finish broadcast
        // and no started activity.
        translate(screen(node("android.widget.ImageView")))
        waitFor { finished.isNotEmpty() }
        assertEquals(app.getString(R.string.text_translating_error), ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    @Test
    fun targetLanguageFallsBackToTheDeviceThenTheInputLanguage() {
        // The default locale is shared by the whole JVM, so it is restored in finally.
        val default = Locale.getDefault()
        try {
            Locale.setDefault(Locale.FRENCH)
            // No language tags are set, so with the device locale French the target is French.
            translate(screen(node("android.widget.TextView", "Hello")))
            assertEquals("bonjour", nodesOf(shownIntent()).single().translation)

            // With the default set to 'eo' and the remembered input-field language set to 'es',
            // the expected translation is Spanish.
            Locale.setDefault(Locale("eo"))
            app.getSharedPreferences("prefer_overlay", Context.MODE_PRIVATE).edit()
                .putString("key_overlay_edit_text_language_tag", "es").commit()
            translate(screen(node("android.widget.TextView", "Hello")))
            assertEquals("hola", nodesOf(shownIntent()).single().translation)
        } finally {
            Locale.setDefault(default)
        }
    }
}
