/*
 * Drives the tap-to-translate popup and the speech engine under Robolectric, against the local
 * translation server that the EnglishToFrench rule starts before each test. Each test shows a
 * FloatingTranslateView or a TranslationSpeaker with a tapped text and its screen bounds. It then
 * runs the main looper through waitFor or later until the asynchronous result lands. Finally it
 * checks the translation view, its colour, the recorded local broadcasts or the TextToSpeech
 * shadow. The rule sets the API tags and the remembered languages first, so a test that changes
 * them does so afterwards.
 */
package app.speech

import android.graphics.Rect
import android.net.ConnectivityManager
import android.speech.tts.TextToSpeech
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import app.system.TextSpeaker
import com.airbnb.lottie.LottieAnimationView
import com.cylerex.overlay.R
import com.cylerex.overlay.later
import com.cylerex.overlay.recordBroadcasts
import com.cylerex.overlay.rememberLanguages
import com.cylerex.overlay.EnglishToFrench
import com.cylerex.overlay.waitFor
import com.cylerex.open.global.GlobalTranslateApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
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
class TapTranslationTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Bounds of the tapped node used by default; the second test relies on the same text at these
     * same bounds being treated as the same node.
     */
    private val rect = Rect(40, 300, 640, 360)
    /**
     * Registered when the test instance is built, before any popup exists, so the start broadcast
     * is not missed; the list fills in arrival order and actions() reads it live.
     */
    private val broadcasts = recordBroadcasts("ACTION_OVERLAY_TRANSLATE_START", "ACTION_OVERLAY_TRANSLATE_SUCCESS",
        "ACTION_OVERLAY_TRANSLATE_ERROR", "broadcast_simple_click")

    @get:Rule
    val translating = EnglishToFrench()

    private fun FloatingTranslateView.translation() = rootView.findViewById<TextView>(R.id.tv_translation)

    /**
     * Places the popup window first and then hands it the text, the host package and the node
     * bounds; the repeat in the second test calls showForText alone to reuse the window already
     * placed.
     */
    private fun FloatingTranslateView.show(text: String, at: Rect = rect) {
        showAt(0, 0)
        showForText(text, "com.example.host", at)
    }

    private fun actions() = broadcasts.map { it.action }

    @Test
    fun tappedTextIsTranslatedInAPopupAndAClickHandsOnTheTexts() {
        // Clears both tags the rule set; the click extras below still read en and fr, the pair the
        // rule remembered in preferences.
        GlobalTranslateApi.instance.setLanguageTag(null, null)
        val popup = FloatingTranslateView(app)
        popup.show("Thank you and good morning to the whole world")
        // Word-by-word result: the expected text leaves 'to' and 'whole' untranslated.
        waitFor { popup.translation().text.toString() == "merci vous et bon matin to le whole monde" }
        assertEquals(listOf("ACTION_OVERLAY_TRANSLATE_START", "ACTION_OVERLAY_TRANSLATE_SUCCESS"), actions())
        // Index 1 is the success broadcast, which carries the translate_source extra the server
        // reports.
        assertEquals("glossary-stand-in", broadcasts[1].getStringExtra("translate_source"))

        // A click sends the simple-click broadcast with the source text, the translation and both
        // language codes, then detaches the popup's window.
        popup.rootView.performClick()
        waitFor { actions().last() == "broadcast_simple_click" }
        val click = broadcasts.last()
        assertEquals(listOf("Thank you and good morning to the whole world", "en", "merci vous et bon matin to le whole monde", "fr"),
            listOf("source_text", "source_language", "target_text", "target_language").map { click.getStringExtra(it) })
        assertFalse(popup.rootView.isAttachedToWindow)
    }

    @Test
    fun clickGuideShowsOnceAndTheSameVisibleNodeIsNotTranslatedAgain() {
        val popup = FloatingTranslateView(app)
        val guide = popup.rootView.findViewById<LottieAnimationView>(R.id.lottie_guide)
        popup.show("Hello world")
        waitFor { popup.translation().text.toString() == "bonjour monde" }
        // Half a second of looper time later, the click guide animation is visible after this
        // first translation.
        later(500)
        assertEquals(View.VISIBLE, guide.visibility)
        // Same text at the same bounds: no second start broadcast is sent, and within four seconds
        // the guide hides.
        popup.showForText("Hello world", "com.example.host", rect)
        later(4000)
        assertEquals(View.GONE, guide.visibility)
        assertEquals(1, actions().count { it == "ACTION_OVERLAY_TRANSLATE_START" })

        // New bounds make a new node, which is translated, but the guide does not come back.
        popup.show("Good morning", Rect(40, 500, 640, 560))
        waitFor { popup.translation().text.toString() == "bon matin" }
        later(500)
        assertEquals(View.GONE, guide.visibility)
    }

    @Test
    fun failureShowsATranslationOrANetworkError() {
        // With the server down the popup shows the translating error in gray and sends the error
        // broadcast.
        translating.server.stop()
        val popup = FloatingTranslateView(app)
        popup.show("Hello world")
        waitFor { popup.translation().text.toString() == app.getString(R.string.text_translating_error) }
        assertEquals(app.getColor(R.color.color_floating_failure_gray), popup.translation().currentTextColor)
        assertTrue("ACTION_OVERLAY_TRANSLATE_ERROR" in actions())

        // With no active network the next node, at different bounds so that it is not skipped as a
        // repeat, gets the network error in red instead.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        popup.show("Good morning", Rect(0, 0, 100, 40))
        waitFor { popup.translation().text.toString() == app.getString(R.string.network_error) }
        assertEquals(app.getColor(R.color.color_floating_failure_red), popup.translation().currentTextColor)
    }

    @Test
    fun translationIsSpokenWithTheSpokenWordHighlighted() {
        // Registers French with the shadow engine so that the French translation can be spoken.
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRENCH)
        val popup = TranslationSpeaker(app)
        popup.show("Hello world")
        waitFor { shadowOf(TextSpeaker.getEngine()).lastSpokenText == "bonjour monde" }

        // Reports that the engine reached characters 8 to 13 of 'bonjour monde', which is 'monde';
        // the view then holds a Spanned with one colour span over exactly that range.
        shadowOf(TextSpeaker.getEngine()).utteranceProgressListener.onRangeStart("text_id", 8, 13, 0)
        waitFor { popup.translation().text is Spanned }
        val spans = (popup.translation().text as Spanned).let { text -> text.getSpans(0, text.length, ForegroundColorSpan::class.java).map { text.getSpanStart(it) to text.getSpanEnd(it) } }
        assertEquals(listOf(8 to 13), spans)
    }

    @Test
    fun anEngineStillStartingIsKeptAndADiscardedOneIsShutDown() {
        val failed = TextSpeaker.getEngine()
        // A failed init shuts the engine down.
        shadowOf(failed).onInitListener.onInit(TextToSpeech.ERROR)
        assertTrue(shadowOf(failed).isShutdown)

        // The next getEngine gives a new engine; speaking before its init completes returns false
        // but keeps this engine.
        val starting = TextSpeaker.getEngine()
        assertFalse(TextSpeaker.speak("bonjour", Locale.FRENCH))
        assertSame(starting, TextSpeaker.getEngine())
        // After a successful init, with French not registered as available in this test, speaking
        // still fails; the engine is then shut down, and the next getEngine builds another.
        shadowOf(starting).onInitListener.onInit(TextToSpeech.SUCCESS)
        assertFalse(TextSpeaker.speak("bonjour", Locale.FRENCH))
        assertTrue(shadowOf(starting).isShutdown)
        assertNotSame(starting, TextSpeaker.getEngine())
    }

    @Test
    fun speechIsRefusedForALanguageTheEngineLacks() {
        // Availability follows what the shadow engine was told: French yes, Japanese no; a refused
        // language makes speak return false.
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRENCH)
        assertTrue(TextSpeaker.isLanguageAvailable(Locale.FRENCH))
        assertFalse(TextSpeaker.isLanguageAvailable(Locale.JAPANESE))
        assertFalse(TextSpeaker.speak("こんにちは", Locale.JAPANESE))
        assertTrue(TextSpeaker.speak("bonjour", Locale.FRENCH))
        // Accepted speech is queued behind earlier utterances rather than flushing them.
        assertEquals(TextToSpeech.QUEUE_ADD, shadowOf(TextSpeaker.getEngine()).queueMode)

        val popup = TranslationSpeaker(app)
        // Overwrites the rule's remembered pair so that the target is Japanese, which the engine
        // lacks; the popup then shows the playback-error toast.
        rememberLanguages("en", "ja")
        popup.show("Hello world")
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.playback_error) }
    }
}
