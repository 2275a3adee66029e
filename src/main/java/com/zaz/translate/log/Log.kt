package com.zaz.translate.log

import android.content.Context
import android.util.Log

/**
 * flag true logs at info level, false at debug level.
 */
fun Context.log(flag: Boolean, tag: String, msg: String) {
    // Only the level differs; tag and message are passed on unchanged.
    if (flag) Log.i(tag, msg) else Log.d(tag, msg)
}
