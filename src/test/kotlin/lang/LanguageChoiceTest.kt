/*
 * Checks three things under Robolectric: detecting a text's language, choosing a translation
 * target, and reading saved overlay languages. The language API singleton is initialised and given
 * a tag mid-test, then destroyed. The last test writes to the KeyValue store first, loads, and
 * then checks the "prefer_overlay" file.
 */
package lang

import android.content.Context
import com.cylerex.open.global.GlobalTranslateApi
import com.cylerex.overlay.rememberLanguages
import com.cylerex.translate.kv.KeyValue
import kotlinx.coroutines.runBlocking
import overlay.loadEditTextLanguage
import overlay.loadTextLanguage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class LanguageChoiceTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs detectLanguage on a new thread; join waits for it, so found is set before it is
     * returned.
     */
    private fun detect(text: String): String? {
        var found: String? = null
        thread { found = text.detectLanguage() }.join()
        return found
    }

    @Test
    fun languageIsDetectedUnlessTheApiNamesTheSource() {
        assertEquals("fr", detect("Bonjour à tous, je suis très heureux de vous voir aujourd'hui dans cette belle ville"))
        GlobalTranslateApi.instance.init("key", "secret")
        // Once the API holds the tag "de", it wins over detection even for French text.
        GlobalTranslateApi.instance.setLanguageTag("de", null)
        assertEquals("de", detect("Bonjour à tous"))
        GlobalTranslateApi.instance.destroy()
    }

    @Test
    fun targetSwapsBetweenTheRememberedTextAndInputLanguages() = runBlocking {
        rememberLanguages("en", "fr")
        // With "en" and "fr" remembered: source fr gives en, source en gives fr, and any other
        // source, like es, gives fr.
        assertEquals("en", matchTargetLanguage(app, "x", sourceLanguage = "fr"))
        assertEquals("fr", matchTargetLanguage(app, "x", sourceLanguage = "en"))
        assertEquals("fr", matchTargetLanguage(app, "x", sourceLanguage = "es"))
    }

    @Test
    fun savedLanguagesMoveOverFromKeyValue() {
        assertNull(app.loadTextLanguage())
        // When nothing is saved, the text language is null and the edit-text language falls back
        // to the argument.
        assertEquals("it", app.loadEditTextLanguage("it"))
        KeyValue.defaultSharedPrefer()!!.edit().putString("key_overlay_text_language_tag", "ja")
            .putString("key_overlay_edit_text_language_tag", "ko").commit()
        assertEquals("ja" to "ko", app.loadTextLanguage() to app.loadEditTextLanguage())
        // After loading, the same keys hold the values in "prefer_overlay".
        val moved = app.getSharedPreferences("prefer_overlay", Context.MODE_PRIVATE)
        assertEquals("ja" to "ko", moved.getString("key_overlay_text_language_tag", null) to
            moved.getString("key_overlay_edit_text_language_tag", null))
    }
}
