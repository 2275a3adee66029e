/*
 * Runs the translation popup and the input-field filler against the EnglishToFrench rule, which
 * answers "Hello world" with "bonjour monde", and fails once its server is stopped. The popup
 * tests place the popup relative to the source text's rectangle, then use its buttons and its
 * outside-touch close. The fill tests collect the codes the filler sends to a main-looper Handler:
 * 300 after success and 400 after failure.
 */
package app.speech

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.TextView
import app.floating.overlayParams
import app.system.TextSpeaker
import com.cylerex.overlay.R
import com.cylerex.overlay.node
import com.cylerex.overlay.recordBroadcasts
import com.cylerex.overlay.EnglishToFrench
import com.cylerex.overlay.later
import com.cylerex.overlay.waitFor
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class PopupAndInputTest {
    private val app = RuntimeEnvironment.getApplication()
    private val broadcasts = recordBroadcasts("BROADCAST_ACTION_CLIPBOARD_TEXT", "BROADCAST_ACTION_UPDATE_TRANSLATE_RECORD",
        "ACTION_REMOVE_VIEW", "ACTION_EDIT_TEXT_TRANSLATE_SUCCESS", "ACTION_EDIT_TEXT_TRANSLATE_ERROR")

    @get:Rule
    val translating = EnglishToFrench()

    @Before
    fun setUp() {
        // Makes the shadowed text-to-speech engine report French as available for the voice
        // button.
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRENCH)
    }

    /**
     * Adds a popup sized to its content, lets queued main-thread work run, then launches
     * translateCoroutine. It returns once the French text is shown, together with the params
     * object whose y the coroutine sets.
     */
    private fun popup(textAt: Rect): Pair<GeneralOverlayView, WindowManager.LayoutParams> {
        val overlay = GeneralOverlayView(app)
        val params = overlayParams.apply { width = WindowManager.LayoutParams.WRAP_CONTENT; height = WindowManager.LayoutParams.WRAP_CONTENT }
        overlay.windowManager.addView(overlay.rootView, params)
        later(10)
        MainScope().launch {
            translateCoroutine("Hello world", overlay, overlay.rootView.findViewById(R.id.btn_voice), "com.example.host", params, textAt)
        }
        waitFor { overlay.rootView.findViewById<TextView>(R.id.tv_translation).text.toString() == "bonjour monde" }
        return overlay to params
    }

    private fun click(overlay: GeneralOverlayView, id: Int) = overlay.rootView.findViewById<View>(id).performClick()

    @Test
    fun popupShowsTheTranslationAndItsButtonsWork() {
        // The text spans y 600 to 660, so there is room above it, and the popup's y is expected
        // between 1 and 600 minus the dp30 gap.
        val (overlay, params) = popup(Rect(40, 600, 640, 660))
        assertEquals(View.VISIBLE, overlay.rootView.findViewById<View>(R.id.ll_menu).visibility)
        val gap = app.resources.getDimension(R.dimen.dp30).toInt()
        assertTrue(params.y in 1 until 600 - gap)

        // Copy broadcasts the translation as its "text" extra and shows the copy-success toast.
        click(overlay, R.id.btn_copy)
        waitFor { broadcasts.any { it.action == "BROADCAST_ACTION_CLIPBOARD_TEXT" } }
        assertEquals("bonjour monde", broadcasts.last().getStringExtra("text"))
        assertEquals(app.getString(R.string.text_copy_success), ShadowToast.getTextOfLatestToast())

        click(overlay, R.id.btn_voice)
        assertEquals("bonjour monde", shadowOf(TextSpeaker.getEngine()).lastSpokenText)

        // Starring sends the record update with isChecked set to true.
        click(overlay, R.id.btn_star)
        waitFor { broadcasts.any { it.action == "BROADCAST_ACTION_UPDATE_TRANSLATE_RECORD" } }
        assertTrue(broadcasts.last().getBooleanExtra("isChecked", false))

        // Share opens a chooser. A PendingIntent with request code 100 must already exist, because
        // FLAG_NO_CREATE returns null when none does. Half a second later, the popup is detached
        // and ACTION_REMOVE_VIEW has been sent.
        click(overlay, R.id.btn_shared)
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertNotNull(PendingIntent.getActivity(app, 100, chooser, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE))
        later(500)
        assertFalse(overlay.rootView.isAttachedToWindow)
        assertTrue(broadcasts.any { it.action == "ACTION_REMOVE_VIEW" })
    }

    @Test
    fun popupGoesBelowTextWithNoRoomAboveAndClosesOnAnOutsideTouch() {
        // The text has top 10 and height 60, with no room above it. The popup is expected below it
        // at y = 10 + 60 + gap.
        val (overlay, params) = popup(Rect(40, 10, 640, 70))
        val gap = app.resources.getDimension(R.dimen.dp30).toInt()
        assertEquals(10 + 60 + gap, params.y)

        // An outside touch detaches the popup after a short advance.
        overlay.rootView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0f, 0f, 0))
        later(10)
        assertFalse(overlay.rootView.isAttachedToWindow)
    }

    /**
     * Collects each Message.what that the overlay sends to the handler, and returns the list once
     * the first code has arrived.
     */
    private fun fill(node: AccessibilityNodeInfo): List<Int> {
        val codes = mutableListOf<Int>()
        val handler = Handler(Looper.getMainLooper()) { codes += it.what; true }
        val overlay = EditTextOverlayView(app, handler)
        MainScope().launch { EditTextFillCoroutine("Hello world", overlay, "com.example.host", node).fill() }
        waitFor { codes.isNotEmpty() }
        return codes
    }

    @Test
    fun inputFieldIsFilledWithItsTranslationAndThePairSaved() {
        // The pair is stored under viewIdResourceName, which is used as the preferences key.
        val field = node("android.widget.EditText", "Hello world", Rect(40, 600, 1040, 720)).apply {
            viewIdResourceName = "com.example.host:id/input"
        }
        // Success sends code 300 alone. The node then receives exactly one ACTION_SET_TEXT with
        // the French text, and the pair is stored as a JSON array in prefer_overlay.
        assertEquals(listOf(300), fill(field))
        val setText = shadowOf(field).performedActionsWithArgs.single()
        assertEquals(AccessibilityNodeInfo.ACTION_SET_TEXT, setText.first)
        assertEquals("bonjour monde", setText.second.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE))
        assertEquals("[\"Hello world\",\"bonjour monde\"]",
            app.getSharedPreferences("prefer_overlay", Context.MODE_PRIVATE).getString("com.example.host:id/input", null))
        waitFor { broadcasts.any { it.action == "ACTION_EDIT_TEXT_TRANSLATE_SUCCESS" } }
    }

    @Test
    fun inputFieldTranslationFailureShowsAnError() {
        // With the rule's server stopped, the translation fails: the filler sends code 400,
        // performs no action on the node and broadcasts the error.
        translating.server.stop()
        val field = node("android.widget.EditText", "Hello world")
        assertEquals(listOf(400), fill(field))
        assertTrue(shadowOf(field).performedActionsWithArgs.isEmpty())
        waitFor { broadcasts.any { it.action == "ACTION_EDIT_TEXT_TRANSLATE_ERROR" } }
    }
}
