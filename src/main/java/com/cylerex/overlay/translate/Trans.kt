package com.cylerex.overlay.translate

/**
 * One translation request; result stays null until an answer (or a failure) arrives.
 */
class Trans(val from: String?, val to: String, val text: String) {
    /**
     * Readers must treat null as still pending, not as a failure.
     */
    var result: TransResult? = null

    /** code 0 is success, -1 failure; source names who translated it. */
    class TransResult(
        val code: Int,
        val translation: String?,
        val errorMessage: String?,
        val sourceLanguage: String?,
        val cache: Boolean = false,
        val source: String? = null
    )
}
