/*
 * Builds a floating panel that shows a text and its translation, with buttons for copy, speech
 * playback, favoriting, sharing and language settings, all handled by a single onClick. A tap
 * outside the panel, the back handler of a BaseOverlayView root and the share button all end in
 * stopSpeaking. stopSpeaking removes the window, stops speechController and broadcasts
 * ACTION_REMOVE_VIEW before the superclass teardown. The caller must set targetLanguage for
 * playback to work. attachView re-adds a detached view using its own layout params or the
 * defaults.
 */
package app.speech

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.Checkable
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.view.ContextThemeWrapper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.cylerex.overlay.R
import com.cylerex.overlay.view.overlay.BaseOverlayView
import com.cylerex.translate.language.R as LanguageR
import java.util.Locale

class GeneralOverlayView(context: Context) : FloatingOverlay(context), View.OnClickListener {
    private val bounds = Rect()
    /**
     * Read by the voice button as a language tag; for example, "fr-FR" yields a French (France)
     * locale. While it is null, the button only stops playback.
     */
    var targetLanguage: String? = null

    override fun stopSpeaking() {
        if (rootView.isAttachedToWindow) {
            try {
                windowManager.removeViewImmediate(rootView)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Speech is stopped and removal is broadcast even if the view was already detached.
        speechController.stop()
        broadcastManager.sendBroadcast(Intent("ACTION_REMOVE_VIEW"))
        super.stopSpeaking()
    }

    override fun createView(): View {
        val inflater = LayoutInflater.from(ContextThemeWrapper(context, LanguageR.style.Theme_MaterialComponents_Light))
        // This local name shadows the rootView property, so the listeners below are bound to the
        // freshly inflated view.
        val rootView = inflater.inflate(R.layout.layout_content_view, null)
        (rootView as? BaseOverlayView)?.onBackClickListener = {
            stopSpeaking()
            true
        }
        rootView.setOnTouchListener { v, event ->
            when (event.action) {
                // ACTION_UP calls performClick so the touch also counts as a click for
                // accessibility. Returning false leaves every event unconsumed.
                MotionEvent.ACTION_UP -> v.performClick()
                MotionEvent.ACTION_OUTSIDE -> stopSpeaking()
            }
            false
        }
        val btnCopy = rootView.findViewById<View>(R.id.btn_copy)
        val btnVoice = rootView.findViewById<View>(R.id.btn_voice)
        val btnStar = rootView.findViewById<View>(R.id.btn_star)
        val btnShare = rootView.findViewById<View>(R.id.btn_shared)
        val btnSettings = rootView.findViewById<View>(R.id.btn_setting_language)
        // All five buttons share this class as their listener, and onClick tells them apart by id.
        btnCopy.setOnClickListener(this)
        btnVoice.setOnClickListener(this)
        btnStar.setOnClickListener(this)
        btnShare.setOnClickListener(this)
        btnSettings.setOnClickListener(this)
        return rootView
    }

    override fun onClick(v: View?) {
        v ?: return
        when (v.id) {
            R.id.btn_copy -> {
                // The copied text comes from the button's tag stored under
                // id_translation_view_trans_result, not from tv_translation. The receiver of
                // BROADCAST_ACTION_CLIPBOARD_TEXT does the actual copy.
                val translation = v.getTag(R.id.id_translation_view_trans_result) as String
                val copy = Intent("BROADCAST_ACTION_CLIPBOARD_TEXT")
                copy.putExtra("label", "floating")
                copy.putExtra("text", translation)
                Toast.makeText(context.applicationContext, R.string.text_copy_success, Toast.LENGTH_SHORT).show()
                broadcastManager.sendBroadcast(copy)
                broadcastManager.sendBroadcast(Intent("ACTION_CLICK_COPY"))
            }
            R.id.btn_voice -> {
                val translation = rootView.findViewById<TextView>(R.id.tv_translation).text.toString()
                val playVoiceCode = targetLanguage
                // The button works as a toggle: a tap while the engine is speaking stops it, and
                // so does a tap with no targetLanguage. Otherwise it speaks the translation and
                // shows a toast when speak returns false.
                if (playVoiceCode == null || speechController.getEngine().isSpeaking) {
                    speechController.stop()
                } else {
                    val locale = Locale.forLanguageTag(playVoiceCode)
                    if (!speechController.speak(translation, locale)) {
                        Toast.makeText(context.applicationContext, R.string.playback_error, Toast.LENGTH_SHORT).show()
                    }
                }
                // ACTION_CLICK_PLAY is broadcast on every tap, whether playback started or
                // stopped.
                broadcastManager.sendBroadcast(Intent("ACTION_CLICK_PLAY"))
            }
            R.id.btn_star -> {
                // The star's checked state is sent along with the trimmed original and translation
                // texts. source_language is fixed to AUTO and scene to 1.
                val checked = (v as Checkable).isChecked
                val tvContent = rootView.findViewById<TextView>(R.id.tv_content)
                val tvTranslation = rootView.findViewById<TextView>(R.id.tv_translation)
                val original = tvContent.text.toString().trim()
                val translation = tvTranslation.text.toString().trim()
                val update = Intent("BROADCAST_ACTION_UPDATE_TRANSLATE_RECORD")
                update.putExtra("isChecked", checked)
                update.putExtra("text", original)
                update.putExtra("translation", translation)
                update.putExtra("source_language", "AUTO")
                update.putExtra("scene", 1)
                LocalBroadcastManager.getInstance(context).sendBroadcast(update)
                broadcastManager.sendBroadcast(Intent("ACTION_CLICK_FAVOR"))
            }
            R.id.btn_shared -> {
                val translation = rootView.findViewById<TextView>(R.id.tv_translation).text.toString()
                v.context.shareText(translation)
                broadcastManager.sendBroadcast(Intent("ACTION_CLICK_SHARE"))
                // The panel closes 400 ms after the share is launched.
                v.postDelayed({ stopSpeaking() }, 400)
            }
            R.id.btn_setting_language -> {
                val translation = rootView.findViewById<TextView>(R.id.tv_translation).text.toString()
            }
        }
    }

    /**
     * Adds the popup window again when it is not on screen.
     */
    fun attachView(view: View) {
        // The guard stops an attached view from being added twice. When the view has no layout
        // params, applyLayoutDefaults(null) supplies them.
        if (!view.isAttachedToWindow) {
            try {
                windowManager.addView(view, view.layoutParams ?: applyLayoutDefaults(null))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun hideLoadingBar(rootView: View?) {
        // The progress bar is hidden only when a root view is passed; null leaves it untouched.
        val loading: ProgressBar? = rootView?.let { view -> view.findViewById<ProgressBar>(R.id.loading_progress_bar)!! }
        loading?.visibility = View.GONE
    }
}
