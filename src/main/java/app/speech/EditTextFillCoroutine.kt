/*
 * Detects the source text's language and picks a target language tag from the overlay's context
 * and the text. It then broadcasts the start of the translation and switches to the main thread,
 * where the overlay shows itself and runs the translation.
 */
package app.speech

import android.view.accessibility.AccessibilityNodeInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import lang.detectLanguage
import lang.matchTargetLanguage

class EditTextFillCoroutine(
    private val sourceText: String,
    private val overlay: EditTextOverlayView,
    private val packageName: String,
    private val nodeInfo: AccessibilityNodeInfo
) {
    suspend fun fill() {
        val sourceLanguage = sourceText.detectLanguage()
        val targetLanguageTag = matchTargetLanguage(overlay.context, sourceText)
        overlay.broadcastAction("ACTION_EDIT_TEXT_TRANSLATE_START", sourceText, targetLanguageTag, packageName)
        withContext(Dispatchers.Main) {
            overlay.startTranslation(sourceText, sourceLanguage, targetLanguageTag, packageName, nodeInfo)
        }
    }
}
