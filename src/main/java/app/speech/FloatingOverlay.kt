/*
 * Base class for overlay windows that show a translation of text. It lazily builds its view,
 * window manager, local broadcast manager and shared speaker, then runs a translation into a
 * TextView and colors that view by the outcome. Progress is reported through local broadcasts: a
 * start event, an error event or a success event. A separate insert-record broadcast follows each
 * successful translation whose text is not null. Subclasses supply the view through createView,
 * which runs on the first read of rootView.
 */
package app.speech

import android.content.Context
import android.content.Intent
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.floating.overlayParams
import app.evdatra.TranslationBinder
import app.system.TextSpeaker
import app.system.isNetworkConnected
import app.system.setTextColorRes
import com.cylerex.overlay.R
import com.cylerex.overlay.translate.Trans

abstract class FloatingOverlay(val context: Context) {
    protected abstract fun createView(): View
    val windowManager: WindowManager by lazy { context.getSystemService(Context.WINDOW_SERVICE) as WindowManager }
    /**
     * lazy caches the first createView result, so every later read returns that same view and
     * createView runs at most once per overlay.
     */
    val rootView: View by lazy { createView() }
    /**
     * The speaker comes from TextSpeakerProvider, which always hands back the same TextSpeaker
     * object, so every overlay shares one speech engine.
     */
    val speechController: TextSpeaker by lazy(TextSpeakerProvider)
    protected val broadcastManager: LocalBroadcastManager by lazy {
        LocalBroadcastManager.getInstance(
            context
        )
    }

    /**
     * Resets the passed params, or overlayParams when null, in place: position and size are set to
     * 0 and gravity to top-start, and that same object is returned.
     */
    protected fun applyLayoutDefaults(params: WindowManager.LayoutParams?): WindowManager.LayoutParams {
        return (params ?: overlayParams).apply {
            x = 0
            y = 0
            width = 0
            height = 0
            gravity = Gravity.TOP or Gravity.START

        }
    }

    fun translateInto(
        tv: TextView,
        text: String,
        sourceLang: String?,
        targetLang: String,
        onSuccess: ((trans: Trans) -> Unit?)?,
        onFailure: ((trans: Trans) -> Unit?)?
    ) {
        // Success means a result code of exactly 0. Any other code, or a null result, goes to the
        // failure branch.
        TranslationBinder.translateInto(tv, text, sourceLang, targetLang) { trans ->
            if (0 == trans.result?.code) {
                // A plain let, not ?.let, so this block also runs when the translation is null.
                // The view text and tag are set from it and onSuccess still fires, but the record
                // insert is skipped.
                trans.result?.translation.let {
                    tv.text = it
                    tv.setTextColorRes(R.color.color_floating_translation)
                    tv.setTag(R.id.id_translation_view_trans_result, tv.text)
                    onSuccess?.invoke(trans)
                    if (it != null) {
                        insertTranslateRecord(text, it, targetLang)
                    }
                }
            } else {
                // Connected but failed shows the generic error text in gray, while offline shows
                // the network error in red. onFailure runs only after the view is updated.
                if (context.isNetworkConnected()) {
                    tv.setText(R.string.text_translating_error)
                    tv.setTextColorRes(R.color.color_floating_failure_gray)
                } else {
                    tv.setTextColorRes(R.color.color_floating_failure_red)
                    tv.setText(R.string.network_error)
                }
                onFailure?.invoke(trans)
            }
        }
    }

    /**
     * The speaker is the shared TextSpeaker, so this stops speech started from any overlay, but
     * only while its engine reports that it is speaking.
     */
    protected open fun stopSpeaking() {
        if (speechController.getEngine().isSpeaking) {
            speechController.stop()
        }
    }


    /**
     * The start event carries the text, target tag and package; broadcastActionWithError sends the
     * same three extras plus the message under "error".
     */
    fun broadcastAction(
        action: String = "ACTION_OVERLAY_TRANSLATE_START",
        sourceText: String,
        targetLanguageTag: String,
        packageName: String
    ) {
        broadcastManager.sendBroadcast(
            Intent(action).apply {
                putExtra("source_text", sourceText)
                putExtra("target_language", targetLanguageTag)
                putExtra("package_name", packageName)
            }
        )
    }

    fun broadcastActionWithError(
        action: String = "ACTION_OVERLAY_TRANSLATE_ERROR",
        sourceText: String,
        targetLanguageTag: String,
        packageName: String,
        errorMessage: String
    ) {
        broadcastManager.sendBroadcast(
            Intent(action).apply {
                putExtra("source_text", sourceText)
                putExtra("target_language", targetLanguageTag)
                putExtra("package_name", packageName)
                putExtra("error", errorMessage)
            }
        )
    }

    fun broadcastTranslateSuccess(
        action: String = "ACTION_OVERLAY_TRANSLATE_SUCCESS",
        sourceText: String,
        sourceLanguage: String,
        targetLanguage: String,
        packageName: String,
        cache: Boolean = false,
        source: String
    ) {
        broadcastManager.sendBroadcast(
            Intent(action).apply {
                putExtra("source_text", sourceText)
                // Both languages are joined into one extra with "&&", for example "en" and "fr"
                // become "en&&fr".
                putExtra("source_target_language", "$sourceLanguage&&$targetLanguage")
                putExtra("package_name", packageName)
                putExtra("cache", cache)
                putExtra("translate_source", source)
            }
        )
    }

    /**
     * Every record is sent with source language "AUTO" and scene 1 whatever the detected language,
     * and it is unchecked unless isChecked is passed.
     */
    protected fun insertTranslateRecord(
        text: String,
        translation: String,
        targetLanguageTag: String,
        isChecked: Boolean = false,
    ) {
        val insertIntent =
            Intent("BROADCAST_ACTION_INSERT_TRANSLATE_RECORD").apply {
                putExtra("isChecked", isChecked)
                putExtra("text", text)
                putExtra("translation", translation)
                putExtra("source_language", "AUTO")
                putExtra("target_language", targetLanguageTag)
                putExtra("scene", 1)
            }
        LocalBroadcastManager.getInstance(context).sendBroadcast(insertIntent)
    }
}
