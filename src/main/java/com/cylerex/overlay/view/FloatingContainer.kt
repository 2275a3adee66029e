package com.cylerex.overlay.view

import android.content.Context
import android.util.AttributeSet
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.FrameLayout

/**
 * Root of the floating bubble. It keeps the last node set handed to it; writers and readers hold
 * lock while they touch it.
 */
class FloatingContainer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    val lock = Any()

    /**
     * Replaced as a whole by writers; null until the first set arrives. Touch it only while
     * holding lock.
     */
    var nodeInfoSet: LinkedHashSet<AccessibilityNodeInfo>? = null
}
