package com.cylerex.open.global

import androidx.annotation.Keep

/**
 * Implemented by the API caller: it hears of each error with its code (see GlobalTranslateApi).
 */
@Keep
interface ICallback {
    fun callback(code: Int, message: String?)
}
