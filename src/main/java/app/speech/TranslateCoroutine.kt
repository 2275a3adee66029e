/*
 * Runs one translation of selected text and places the overlay next to it. The source language is
 * detected and a target chosen before switching to the main thread. There the menu is hidden, the
 * translation view is cleared and the loading bar is shown. If the root view is attached, a start
 * broadcast is sent and translateInto is called. Its success callback reveals the voice, copy and
 * star controls and broadcasts success, the failure callback broadcasts the error, and both
 * re-attach the root view. Last, the root view is measured and the window is moved above or below
 * the text bounds.
 */
package app.speech

import android.graphics.Rect
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.TextView
import app.system.setTextColorRes
import com.cylerex.overlay.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import lang.detectLanguage
import lang.matchTargetLanguage
import java.util.Locale

suspend fun translateCoroutine(
    selectedText: String,
    overlay: GeneralOverlayView,
    voice: View,
    packageName: String,
    params: WindowManager.LayoutParams,
    bounds: Rect,
) {
    // Detection and target matching run on the caller's dispatcher; only the view work below is
    // moved to Main. targetLanguage is set on the overlay before any view changes.
    val sourceLang = selectedText.detectLanguage()
    val targetLang = matchTargetLanguage(overlay.context, selectedText)
    overlay.targetLanguage = targetLang
    withContext(Dispatchers.Main) {
        val locale = Locale.forLanguageTag(targetLang)
        // The voice button shows only when the speaker supports the target locale built from the
        // tag, for example "ja".
        voice.visibility =
            if (overlay.speechController.isLanguageAvailable(locale)) View.VISIBLE else View.GONE
        // An empty selection skips the translation, but the overlay is still measured and
        // repositioned below.
        if (!TextUtils.isEmpty(selectedText)) {
            overlay.rootView.findViewById<View>(R.id.ll_menu).visibility =
                View.GONE
            overlay.rootView.findViewById<TextView>(R.id.tv_translation).text = ""
            overlay.rootView.findViewById<ProgressBar?>(R.id.loading_progress_bar)?.visibility =
                View.VISIBLE
            // When the root view is not attached, the loading bar stays visible and no broadcast
            // or translation happens.
            if (overlay.rootView.isAttachedToWindow) {
                overlay.rootView.findViewById<TextView>(R.id.tv_translation).text = ""

                overlay.broadcastAction(
                    sourceText = selectedText,
                    targetLanguageTag = targetLang,
                    packageName = packageName
                )
                overlay.translateInto(
                    overlay.rootView.findViewById(R.id.tv_translation),
                    selectedText, sourceLang, targetLang, { trans ->
                        trans.result?.translation.let {
                            if (!TextUtils.isEmpty(it)) {
                                // This local voice shadows the parameter and is looked up as
                                // btn_voice in the root view.
                                val voice = overlay.rootView.findViewById<View>(R.id.btn_voice)
                                val copy = overlay.rootView.findViewById<View>(R.id.btn_copy)
                                val star = overlay.rootView.findViewById<CheckBox>(R.id.btn_star)
                                val tv = overlay.rootView.findViewById<TextView>(R.id.tv_translation)
                                overlay.rootView.findViewById<View>(R.id.ll_menu).visibility =
                                    View.VISIBLE
                                if (overlay.speechController.isLanguageAvailable(locale)) {
                                    voice.visibility = View.VISIBLE

                                }
                                if (!TextUtils.isEmpty(it)) {
                                    // The copy button's tag is set to the translation text under
                                    // the same id that translateInto uses for the TextView tag.
                                    copy.setTag(R.id.id_translation_view_trans_result, it)
                                    copy.visibility = View.VISIBLE
                                }
                                // The star is reset to unchecked for every new translation.
                                star.visibility = View.VISIBLE
                                star.isChecked = false
                                tv.text = it
                                tv.setTextColorRes(R.color.color_floating_translation)
                                tv.setTag(R.id.id_translation_view_trans_result, tv.text)
                                overlay.attachView(overlay.rootView)

                                // A null detected source is reported as "AUTO" and a missing
                                // result source as "unknown"; cache keeps its default of false.
                                overlay.broadcastTranslateSuccess(
                                    sourceText = selectedText,
                                    sourceLanguage = sourceLang ?: "AUTO",
                                    targetLanguage = targetLang,
                                    packageName = packageName,
                                    source = trans.result?.source ?: "unknown"
                                )
                            } else {
                                overlay.attachView(overlay.rootView)
                            }
                        }
                    }, { trans ->
                        val error = trans.result?.errorMessage ?: "unknown"
                        overlay.broadcastActionWithError(
                            sourceText = selectedText,
                            targetLanguageTag = targetLang,
                            packageName = packageName,
                            errorMessage = error
                        )
                        overlay.attachView(overlay.rootView)
                    })
            }
        }
        // UNSPECIFIED lets measuredHeight be the view's own desired height, which the placement
        // below needs.
        overlay.rootView.measure(
            View.MeasureSpec.UNSPECIFIED,
            View.MeasureSpec.UNSPECIFIED
        )
        val textTopY = bounds.top
        val textHeight = bounds.height()
        val gapByPopupAndText =
            overlay.context.resources.getDimension(R.dimen.dp30).toInt()
        // Place the popup above the text, or below it when there is no room above.
        var y = textTopY - (gapByPopupAndText + overlay.rootView.measuredHeight)
        if (y <= 0) {
            // For example, top 400, gap 90 and popup height 200 give y = 110, above the text. With
            // top 150, y would be -140, so it becomes 150 + text height 50 + 90 = 290, below the
            // text.
            y = textTopY + (textHeight + gapByPopupAndText)
        }
        // Only y is changed; x and the rest keep whatever values params already holds.
        params.y = y
        try {
            // updateViewLayout throws when the view is not added to the window manager; that
            // exception is caught and printed, so the overlay simply stays where it was.
            overlay.windowManager.updateViewLayout(overlay.rootView, params)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
