/*
 * Returns the node's text, or its content description when the text is null or empty, else an
 * empty string.
 */
package app.ui2

import android.text.TextUtils
import android.view.accessibility.AccessibilityNodeInfo

fun AccessibilityNodeInfo.getTextOrDescription(): CharSequence {
    var text = this.text ?: ""
    val desc = this.contentDescription ?: ""

    if (TextUtils.isEmpty(text))
        text = desc
    return text
}
