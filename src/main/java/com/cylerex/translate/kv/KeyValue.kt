package com.cylerex.translate.kv

import android.content.Context
import android.content.SharedPreferences

/**
 * The app-wide key-value store; null until the start hands it the application.
 */
object KeyValue {
    var context: Context? = null

    /**
     * Null until context is set, so every caller must allow for null.
     */
    fun defaultSharedPrefer(): SharedPreferences? =
        context?.getSharedPreferences("default_key_value", Context.MODE_PRIVATE)
}
