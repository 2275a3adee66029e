// Stand-in for the translation server, which cannot be had here. It listens on this machine only
// and translates word by word from glossary.tsv beside it (word, target language, translation);
// an unknown word is kept as it is. It names itself in "source". An empty text, and for /evdaTra
// an empty key or secret, is refused with an errorMessage.
package translationserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress

class TranslationServer(port: Int, glossaryFile: File = File("stubs/server/glossary.tsv")) {

    private val glossary: Map<Pair<String, String>, String> = glossaryFile.readLines()
        .map { it.split('\t') }.filter { it.size == 3 }
        .associate { (word, to, translation) -> (word.lowercase() to to) to translation }

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/translate") { it.answer(translate(it.read())) }
        createContext("/evdaTra") { it.answer(evdaTra(it.read())) }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    fun translate(text: String, to: String): String = text.split(' ').joinToString(" ") { token ->
        val word = token.trimEnd('.', ',', '!', '?', ':', ';')
        (glossary[word.lowercase() to to] ?: word) + token.substring(word.length)
    }

    private fun translate(request: JSONObject): JSONObject {
        val text = request.optString("text")
        if (text.isBlank()) return JSONObject().put("errorMessage", "empty text")
        return JSONObject().put("translation", translate(text, request.optString("to"))).put("source", SOURCE)
    }

    private fun evdaTra(request: JSONObject): JSONObject {
        if (request.optString("key").isEmpty() || request.optString("secret").isEmpty()) {
            return JSONObject().put("errorMessage", "app key and secret are required")
        }
        val items = request.getJSONArray("items")
        val translations = JSONArray()
        for (i in 0 until items.length()) {
            val item = items.getJSONObject(i)
            val text = item.optString("text")
            translations.put(if (text.isBlank()) "" else translate(text, item.optString("to")))
        }
        return JSONObject().put("translations", translations).put("source", SOURCE)
    }

    private fun HttpExchange.read() = JSONObject(String(requestBody.readBytes()))

    private fun HttpExchange.answer(body: JSONObject) {
        val bytes = body.toString().toByteArray()
        responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        sendResponseHeaders(200, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }

    companion object {
        const val SOURCE = "glossary-stand-in"
    }
}
