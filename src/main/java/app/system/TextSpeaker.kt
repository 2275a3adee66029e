/*
 * Keeps one lazily built TextToSpeech engine in an app-wide object that speaks text in a chosen
 * locale and holds transient audio focus while speaking. mApplication must be set before anything
 * reaches getEngine. onInit and speak both drop the cached engine on failure, so the next call
 * builds a new one. SpeechProgressListener gives up focus when an utterance is done and forwards
 * other events to progressListener.
 */
package app.system

import android.annotation.TargetApi
import android.app.Application
import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import androidx.annotation.RequiresApi
import java.util.Locale

object TextSpeaker : TextToSpeech.OnInitListener,
    AudioManager.OnAudioFocusChangeListener {
    internal lateinit var mApplication: Application
    private var tts: TextToSpeech? = null
    /**
     * True only after onInit reported SUCCESS for the current engine; speak uses it to decide
     * whether an unsupported locale may discard the engine.
     */
    private var ready = false
    /**
     * Receives onStart, two-argument onError and onRangeStart from SpeechProgressListener; onDone
     * is not forwarded.
     */
    var progressListener: UtteranceProgressListener? = null

    override fun onInit(status: Int) {
        ready = status == TextToSpeech.SUCCESS
        if (status != TextToSpeech.SUCCESS) {
            // Shutting down and dropping a failed engine makes the next getEngine call build a new
            // one.
            tts?.shutdown()
            tts = null
        }
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    fun speak(text: CharSequence, locale: Locale): Boolean {
        var speech : TextToSpeech
        try {
             speech = getEngine()
            val progressListener = SpeechProgressListener(this@TextSpeaker)
            speech.setOnUtteranceProgressListener(progressListener)
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }

        // Only the three available results go on to speaking; any other result returns false.
        val resultLocale = speech.setLanguage(locale)
        if (resultLocale == TextToSpeech.LANG_AVAILABLE || resultLocale == TextToSpeech.LANG_COUNTRY_AVAILABLE || resultLocale == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE) {
            // QUEUE_ADD appends after anything already queued, and every utterance shares the id
            // text_id, so callbacks cannot tell utterances apart.
            val result = speech.speak(
                text, TextToSpeech.QUEUE_ADD, null,
                "text_id"
            ) == TextToSpeech.SUCCESS
            if (result) {
                // hold audio focus while speaking
                val audioManager = mApplication.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                // Focus is released in SpeechProgressListener.onDone.
                audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            }
            return result
        } else {
            // An unsupported language discards a ready engine, so the next call builds a new one; an
            // engine still initialising is kept until its onInit.
            if (ready) {
                tts?.shutdown()
                tts = null
                ready = false
            }
            return false
        }
    }


    fun stop() {
        // getEngine builds an engine when none is cached, so stop with no engine creates one just
        // to check isSpeaking.
        if (getEngine().isSpeaking) {
            getEngine().stop()
        }
    }

    fun isLanguageAvailable(locale: Locale): Boolean {
        val resultLocale = getEngine().isLanguageAvailable(locale)
        return (resultLocale == TextToSpeech.LANG_AVAILABLE
                || resultLocale == TextToSpeech.LANG_COUNTRY_AVAILABLE
                || resultLocale == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE)
    }

    override fun onAudioFocusChange(focusChange: Int) {
        // Only permanent loss stops speech; transient loss and ducking are ignored.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            stop()
        }
    }


    /**
     * Returns the cached engine, or builds one with this object as its init listener; throws if
     * mApplication was never set.
     */
    internal fun getEngine(): TextToSpeech {
        return this.tts ?: TextToSpeech(mApplication, this).also {
            this@TextSpeaker.tts = it
        }
    }

    /**
     * Reads mApplication and progressListener from the enclosing object; textSpeech serves only as
     * the focus listener to abandon.
     */
    class SpeechProgressListener(private val textSpeech: TextSpeaker) :
        UtteranceProgressListener() {

        @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
        override fun onDone(utteranceId: String?) {
            val audioManager = mApplication.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            audioManager.abandonAudioFocus(textSpeech)
            println("OnUtteranceProgressListener#onDone")
        }

        @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
        override fun onError(utteranceId: String?) {
        }

        @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
        override fun onError(utteranceId: String?, errorCode: Int) {
            super.onError(utteranceId, errorCode)
            progressListener?.onError(utteranceId, errorCode)
            println("OnUtteranceProgressListener#onError")
        }

        @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
        override fun onStart(utteranceId: String?) {
            progressListener?.onStart(utteranceId)
            println("OnUtteranceProgressListener#onStart")
        }

        @TargetApi(Build.VERSION_CODES.O)
        override fun onRangeStart(
            utteranceId: String?,
            start: Int,
            end: Int,
            frame: Int
        ) {
            super.onRangeStart(utteranceId, start, end, frame)
            // Forwarding runs only on API 26 and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                progressListener?.onRangeStart(utteranceId, start, end, frame)
            }
        }

    }
}
