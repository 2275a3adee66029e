/*
 * Sets the text color from a color resource id, resolved without a theme.
 */
package app.system

import android.widget.TextView

fun TextView.setTextColorRes(color: Int){
    setTextColor(context.resources.getColor(color))
}
