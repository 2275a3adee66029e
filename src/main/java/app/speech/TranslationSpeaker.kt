/*
 * Speaks each new translation through the inherited speech controller and colours the part being
 * spoken. onTranslationUpdated resets the text, stops any utterance in progress, installs a
 * HighlightListener, then starts speech. If the locale is unavailable or speak returns false, it
 * shows a toast. The listener posts every view change through the text view, and stopSpeaking
 * detaches it before halting the engine.
 */
package app.speech

import android.content.Context
import android.speech.tts.UtteranceProgressListener
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import android.widget.Toast
import com.cylerex.overlay.R
import java.util.Locale

class TranslationSpeaker(context: Context) : FloatingTranslateView(context) {
    override fun onTranslationUpdated(
        translation: String,
        targetLanguageTag: String,
        tvTranslation: TextView
    ) {
        tvTranslation.setTextColor(
            context.resources.getColor(
                R.color.color_floating_translation_speech_default
            )
        )
        tvTranslation.text = translation

        // An earlier utterance is cut off so the new translation starts speaking at once.
        if (speechController.getEngine().isSpeaking) {
            speechController.stop()
        }
        val locale = Locale.forLanguageTag(targetLanguageTag)
        if (speechController.isLanguageAvailable(locale)) {
            // The listener highlights the spoken range while the engine talks
            speechController.progressListener = HighlightListener(context, tvTranslation, translation)
            // Only a successful speak returns early, so an unavailable locale and a failed speak
            // both reach the toast below.
            if (speechController.speak(translation, locale)) {
                return
            }

        }
        Toast.makeText(
            context.applicationContext,
            R.string.playback_error,
            Toast.LENGTH_SHORT
        ).show()
    }


    override fun stopSpeaking() {
        super.stopSpeaking()
        speechController.progressListener = null
        if (speechController.getEngine().isSpeaking) {
            speechController.stop()
        }
    }


    class HighlightListener(
        context: Context,
        private val textView: TextView,
        private val translation: String
    ) : UtteranceProgressListener() {
        /**
         * One span instance is reused, and each highlight sets it on a fresh copy of the
         * translation, so only the latest range stays coloured.
         */
        private val highlight: ForegroundColorSpan =
            ForegroundColorSpan(context.resources.getColor(
                R.color.speech_highlight_color
            ))

        override fun onStart(utteranceId: String?) {
            println("UtteranceProgress#utteranceId=${utteranceId}  onStart")
        }

        override fun onDone(utteranceId: String?) {
            println("UtteranceProgress#utteranceId=${utteranceId}  onDone")
            // Posting runs the reset on the view's thread instead of the callback's thread.
            textView.post { restoreText(textView) }
        }

        override fun onError(utteranceId: String?) {
            println("UtteranceProgress#utteranceId=${utteranceId}  onError")
        }

        override fun onRangeStart(utteranceId: String?, s: Int, e: Int, frame: Int) {
            super.onRangeStart(utteranceId, s, e, frame)
            try {
                // With the translation "Hello world", a range of 6 to 11 colours "world".
                textView.post { highlightRange(s, e, textView) }
                println("UtteranceProgress#onRangeStart#start=${s}  end=${e}  frame=${frame}")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        private fun highlightRange(s: Int, e: Int, textView: TextView) {
            val speakableText = SpannableString.valueOf(this.translation)
            // The start index s is included and the end index e is excluded, matching the engine's
            // range.
            speakableText.setSpan(this.highlight, s, e, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            textView.text = speakableText
        }

        private fun restoreText(textView: TextView) {
            // Assigning the plain string drops the highlight span.
            textView.text = translation
        }
    }

}
