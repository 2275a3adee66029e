/*
 * Keeps two overlay language tags, one for text and one for the input box, in the private
 * "prefer_overlay" preferences. When a load finds no tag there, it reads the same key from
 * KeyValue's default preferences and copies any non-empty value into "prefer_overlay". Every
 * function returns early while ActivityManager.isUserAMonkey() is true, so saves write nothing and
 * loads return null.
 */
package overlay

import android.app.ActivityManager
import android.content.Context
import com.cylerex.translate.kv.KeyValue

internal fun Context.saveTextLanguageTag(language: String) {
    if (ActivityManager.isUserAMonkey()) return

    val sharedPreferences = getSharedPreferences(
        "prefer_overlay",
        Context.MODE_PRIVATE
    )
    with(sharedPreferences.edit()) {
        putString("key_overlay_text_language_tag", language)
        // apply updates the in-memory preferences at once and writes to disk asynchronously, so a
        // load in the same process sees the new tag straight away.
        apply()
    }
}

/**
 * 保存输入框语言标记
 */
internal fun Context.saveEditTextLanguageTag(languageTag: String) {
    if (ActivityManager.isUserAMonkey()) return

    val sharedPreferences = getSharedPreferences(
        "prefer_overlay",
        Context.MODE_PRIVATE
    )
    with(sharedPreferences.edit()) {
        putString("key_overlay_edit_text_language_tag", languageTag)
        apply()
    }
}

/**
 * 加载文本使用过的语言
 */
internal fun Context.loadTextLanguage(): String? {
    if (ActivityManager.isUserAMonkey()) return null

    val sharedPreferences = getSharedPreferences(
        "prefer_overlay",
        Context.MODE_PRIVATE
    )

    var tag: String? = sharedPreferences.getString("key_overlay_text_language_tag", null)
    // An empty stored string counts as missing and triggers the KeyValue lookup.
    if (tag.isNullOrEmpty()) {
        try {
            // 旧版本保存在 KeyValue 中，迁移到当前存储
            tag = if (ActivityManager.isUserAMonkey()) {
                null
            } else {
                // If defaultSharedPrefer() returns null, the tag stays null and the function
                // returns null.
                KeyValue.defaultSharedPrefer()?.getString("key_overlay_text_language_tag", null)
            }
            if (!tag.isNullOrEmpty()) {
                // Copying the tag means later loads find it in "prefer_overlay" and skip KeyValue,
                // and the KeyValue entry is left unchanged.
                this.saveTextLanguageTag(tag)
            } else {
                return null
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }
    return tag
}

/**
 * 加载输入框使用过的语言
 */
internal fun Context.loadEditTextLanguage(fallback: String? = null): String? {
    // Under a monkey run this returns null even when a fallback is given.
    if (ActivityManager.isUserAMonkey()) return null

    val sharedPreferences = getSharedPreferences(
        "prefer_overlay",
        Context.MODE_PRIVATE
    )

    var tag: String? = sharedPreferences.getString("key_overlay_edit_text_language_tag", null)
    if (tag.isNullOrEmpty()) {
        try {
            // 旧版本保存在 KeyValue 中，迁移到当前存储
            tag = if (ActivityManager.isUserAMonkey()) {
                null
            } else {
                KeyValue.defaultSharedPrefer()?.getString("key_overlay_edit_text_language_tag", null)
            }
            if (!tag.isNullOrEmpty()) {
                this.saveEditTextLanguageTag(tag)
            } else {
                // The caller's fallback is returned only when neither store holds a non-empty tag
                // or the KeyValue read throws.
                return fallback
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return fallback
        }
    }
    return tag
}
