package com.cylerex.overlay.view.overlay

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * Root of the translation popup; as in MenuView, the back listener is held for the overlay owner.
 */
class BaseOverlayView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    /**
     * Stays null until the overlay owner sets it; nothing in this class calls it.
     */
    var onBackClickListener: (() -> Boolean)? = null
}
