package binding

import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import com.cylerex.overlay.view.FloatingContainer

/**
 * The views of layout_floating, found once when the layout is inflated.
 */
class FloatingBinding(
    val root: FloatingContainer,
    val floating: AppCompatImageView,
    val floatingHandle: AppCompatImageView,
    val loading: ProgressBar
)
