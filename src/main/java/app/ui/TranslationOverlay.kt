/*
 * Draws translations over the screen. TranslationOverlay observes the view model's node list,
 * drops nodes with a negative left or top, and picks text, color and tap action for each node from
 * its status and the network state. TranslationItem turns each node's pixel rect into a rounded
 * box at the same spot inside the full-screen, top-start-aligned parent. TranslationText embeds an
 * auto-sizing AppCompatTextView so the text shrinks to fit that box.
 */
package app.ui

import android.content.Intent
import android.graphics.Rect
import android.provider.Settings
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.widget.TextViewCompat
import app.system.isNetworkConnected
import app.theme.floatingBackground
import com.cylerex.overlay.R

@Composable
internal fun TranslationOverlay(
    viewModel: TranslationViewModel,
    onBoxClick: () -> Unit
) {
    val context = LocalContext.current
    // This is a full-screen tap target, so taps outside every item box reach onBoxClick, while
    // item boxes handle their own taps.
    Box(
        Modifier
            .fillMaxSize()
            .clickable(
                onClick = onBoxClick,
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // A null list, with nothing observed yet, draws no items.
        viewModel.nodes.observeAsState().value?.filter {
            it.rect.left >= 0 && it.rect.top >= 0
        }?.forEach {
            var text = it.translation
            var textColor = context.resources.getColor(R.color.mp_translation_color)
            // This is a no-op by default, so only the offline error item reacts to a tap.
            var action : () -> Unit = {}
            // Only status 1 carries a translated text; any other status shows an error hint
            if (it.status == 1) {
                text = text!!
            } else if (context.isNetworkConnected()) {
                text = stringResource(R.string.text_translating_error)
                textColor = context.resources.getColor(R.color.color_floating_failure_gray)
            } else {
                text = stringResource(R.string.network_error)
                textColor = context.resources.getColor(R.color.color_floating_failure_red)
                // Tapping the network error opens wireless settings; NEW_TASK is needed when this
                // context is not an activity.
                action = {
                    val jumpToSetting = Intent(Settings.ACTION_WIRELESS_SETTINGS)
                    jumpToSetting.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(jumpToSetting)
                }
            }
            TranslationItem(it.rect, text, textColor, action)
        }
    }

}

@Composable
fun TranslationItem(
    rect: Rect,
    text: String,
    textColor: Int,
    onClick: () -> Unit
) {
    // Pixels become dp so the padding below lands on the node's screen position; at density 2.0, a
    // left of 300 px gives 150 dp.
    val sl = with(LocalDensity.current) { rect.left.toDp() }
    val st = with(LocalDensity.current) { rect.top.toDp() }
    val w = with(LocalDensity.current) { rect.width().toDp() }
    val h = with(LocalDensity.current) { rect.height().toDp() }
    val backgroundColor = MaterialTheme.colors.floatingBackground
    Box(
        modifier = Modifier
            .padding(start = sl,top = st)
            .width(w).height(h)
            .background(
                backgroundColor,
                shape = RoundedCornerShape(
                    topStart = 4.5.dp,
                    topEnd = 4.5.dp,
                    bottomStart = 4.5.dp,
                    bottomEnd = 4.5.dp
                )
            )
            .clickable(
                onClick = onClick,
            )
            .padding(start = 4.0.dp, end = 4.0.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        TranslationText(text, textColor)
    }
}

@Composable
fun TranslationText(text: String,
                            textColor: Int
) {

    val context = LocalContext.current
    // This wrapper gives the AppCompatTextView an AppCompat theme whatever the composition's own
    // context theme is.
    val contextThemeWrapper =
        ContextThemeWrapper(context, androidx.appcompat.R.style.Theme_AppCompat)
    // factory builds the view once; update reapplies text and color on recomposition so new values
    // reach the existing view.
    AndroidView(
        factory = {
            val textView = AppCompatTextView(contextThemeWrapper)
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                textView,
                5.sp.value.toInt(),
                14.sp.value.toInt(),
                1.sp.value.toInt(),
                TypedValue.COMPLEX_UNIT_SP
            )
            textView.text = text
            textView.gravity = Gravity.START or Gravity.CENTER_VERTICAL
            textView.setTextColor(textColor)
            textView
        },
        update = { textView ->
            textView.text = text
            textView.setTextColor(textColor)
        }
    )
}
