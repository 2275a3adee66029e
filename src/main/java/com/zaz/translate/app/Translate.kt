package com.zaz.translate.app

import android.app.Application
import android.content.Context
import android.util.Log
import com.cylerex.tengine.postToServer
import org.json.JSONObject

/**
 * Translates one text; the answer is the server's JSON (translation, errorMessage, source).
 * A failed request is thrown to the caller.
 */
fun Context.translate(text: String, from: String?, to: String): String? =
    postToServer("/translate", JSONObject().put("text", text).put("from", from ?: "").put("to", to))

/**
 * Records an analytics event; here it goes to the log.
 */
fun logEvent(application: Application, context: Context, eventId: String, params: HashMap<String, Any>) {
    // The event is only logged under the tag "Event"; nothing is sent elsewhere.
    Log.i("Event", "${application.packageName}: $eventId $params")
}
