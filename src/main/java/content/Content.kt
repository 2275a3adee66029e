package content

import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * The theme every screen of this module draws in.
 */
@Composable
fun showContent(content: @Composable () -> Unit) {
    // The default MaterialTheme colours are the light palette, so floatingBackground takes its
    // light value.
    MaterialTheme(content = content)
}
