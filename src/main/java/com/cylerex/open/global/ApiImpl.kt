/*
 * Keeps the caller's credentials, callback and language pair as plain mutable fields.
 */
package com.cylerex.open.global

/**
 * What init and setLanguageTag hand to GlobalTranslateApi.
 */
internal class ApiImpl {
    var key: String? = null
    var secret: String? = null
    var callback: ICallback? = null
    var sourceLanguage: String? = null
    var targetLanguage: String? = null

    fun setLanguage(source: String?, target: String?) {
        sourceLanguage = source
        targetLanguage = target
    }

    /**
     * With no callback set, the error is dropped.
     */
    fun reportError(code: Int, message: String?) {
        callback?.callback(code, message)
    }
}
