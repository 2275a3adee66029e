/*
 * Picks the language to translate text into by finding the text's source language and swapping
 * between the two languages the overlay last remembered. detectLanguage first takes a non-empty
 * source language from GlobalTranslateApi and otherwise runs ML Kit language identification
 * synchronously. matchTargetLanguage runs on Dispatchers.IO, which keeps that blocking detection
 * off the main thread, and compares the result with the stored text and edit-text languages.
 */
package lang

import android.content.Context
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.nl.languageid.LanguageIdentification
import com.cylerex.open.global.GlobalTranslateApi
import com.zaz.translate.log.log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import overlay.loadEditTextLanguage
import overlay.loadTextLanguage
import java.util.Locale

/**
 * 探测语言
 */
fun String.detectLanguage(): String? {
    try {
        val sourceLanguage = GlobalTranslateApi.instance.getSourceLanguage()
        if (sourceLanguage != null && sourceLanguage.isNotEmpty()) {
            return sourceLanguage
        }

        val languageIdentifier = LanguageIdentification.getClient()
        // Blocks the calling thread until detection finishes, so this must not run on the main
        // thread.
        // use closes the identifier also when detection fails.
        val possibleLanguages = languageIdentifier.use { Tasks.await(it.identifyPossibleLanguages(this)) }
        val tag = possibleLanguages.firstOrNull()
            ?.languageTag
        // ML Kit reports "und" when it cannot decide, and the first candidate is its most likely
        // language.
        return if (tag == null || tag == "und") {
            null // 无法检测语言时返回 null
        } else {
            (Locale.forLanguageTag(tag).language)
        }
    } catch (e: Exception) {
        // Any failure, including an interrupted or failed await, ends in null below.
        e.printStackTrace()
    }
    return null
}

/**
 * 匹配目标语言
 */
internal suspend fun matchTargetLanguage(
    context: Context,
    text: String,
    sourceLanguage: String? = null,
    targetLanguage: String? = null,
): String = withContext(Dispatchers.IO) {
    val defaultLanguage = Locale.getDefault().language
    // Fallback chain: an explicit target, otherwise the device language, and this also fills in
    // any stored language that is missing.
    val secondLanguage = targetLanguage ?: defaultLanguage
    val firstLanguage = context.loadTextLanguage() ?: secondLanguage
    val lastEditTextLanguage = context.loadEditTextLanguage() ?: secondLanguage

    val identifiedLang = sourceLanguage ?: text.detectLanguage() // 检测但可能为 null
    context.log(
        false,
        "HiTranslate",
        "identifiedLang=$identifiedLang  firstLanguage=$firstLanguage  secondLanguage=$lastEditTextLanguage"
    )
    // With stored text language "en" and edit-text language "zh", a detected "zh" gives "en",
    // while "en", "fr" or null gives "zh". If both stored languages are equal, the first branch
    // matches.
    when (identifiedLang) {
        lastEditTextLanguage -> firstLanguage // 使用第一语言
        firstLanguage -> lastEditTextLanguage
        else -> lastEditTextLanguage // 如果无法判断或匹配，默认使用第二语言
    }
}
