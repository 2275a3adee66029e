package com.cylerex.tengine

import android.content.Context
import com.cylerex.overlay.R
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Posts a JSON body to the translation server (its address is the translate_server_url setting)
 * and returns the answer's body; an HTTP error is thrown as an IOException.
 */
internal fun Context.postToServer(path: String, body: JSONObject): String {
    // The path is appended as is, so the configured base must not end with a slash.
    val connection = URL(getString(R.string.translate_server_url) + path).openConnection() as HttpURLConnection
    try {
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.connectTimeout = 10_000
        // Connecting may take 10 s and each read 30 s before a timeout is thrown.
        connection.readTimeout = 30_000
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        // Kotlin's toByteArray encodes UTF-8, matching the declared charset.
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        val ok = connection.responseCode == HttpURLConnection.HTTP_OK
        // Any code but 200 counts as failure and is read from errorStream, which can be null.
        val answer = (if (ok) connection.inputStream else connection.errorStream)?.use { String(it.readBytes()) }
        if (!ok) throw IOException("HTTP ${connection.responseCode}: $answer")
        // A success with no body returns "".
        return answer ?: ""
    } finally {
        // Runs whether the request succeeded or threw.
        connection.disconnect()
    }
}
