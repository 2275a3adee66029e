package com.cylerex.tengine

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * translation is filled in place by evdaTra; null means not translated.
 */
class MultiTransModel(
    val sourceLanguage: String?,
    val targetLanguage: String,
    val text: String,
    var translation: String? = null
)

/**
 * Translates all items in one request. One item comes back per item, in order; an item whose
 * translation failed, or every item when the request failed, keeps a null translation.
 */
fun evdaTra(context: Context, items: List<MultiTransModel>, key: String?, secret: String?): List<MultiTransModel> {
    try {
        val request = JSONObject().put("key", key ?: "").put("secret", secret ?: "")
            .put("items", JSONArray(items.map {
                // A null key, secret or source language is sent as "" rather than left out.
                JSONObject().put("text", it.text).put("from", it.sourceLanguage ?: "").put("to", it.targetLanguage)
            }))
        // The answer must hold a "translations" array; otherwise the catch below leaves every
        // translation as it was.
        val translations = JSONObject(context.postToServer("/evdaTra", request)).getJSONArray("translations")
        items.forEachIndexed { index, item ->
            item.translation = translations.optString(index).ifEmpty { null }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    /**
     * The same list it was given, changed in place.
     */
    return items
}
