package app.theme

import androidx.compose.material.Colors
import androidx.compose.ui.graphics.Color

/**
 * Behind each translated text: near white in a light theme, near black in a dark one.
 */
val Colors.floatingBackground: Color
    get() = if (isLight) Color(0xF2FFFFFF) else Color(0xF2303030)
