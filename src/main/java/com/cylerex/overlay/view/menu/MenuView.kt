/*
 * Hosts the floating menu in a window-manager overlay and keeps it sized to the screen. While
 * attached it listens for configuration-change broadcasts; each one resizes the root window to the
 * current screen size, then centers the floating_menu child horizontally and places it a third of
 * the way down the remaining height. Registration in onAttachedToWindow and unregistration in
 * onDetachedFromWindow must stay paired.
 */
package com.cylerex.overlay.view.menu

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import com.cylerex.overlay.R
import floatingmenu.getScreenHeight
import floatingmenu.getScreenWidth
import floatingmenu.isLandscape

class MenuView : FrameLayout {

    var onBackClickListener: (() -> Boolean)? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int)
            : super(context, attrs, defStyle)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int, defStyleRes: Int)
            : super(context, attrs, defStyle, defStyleRes)

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        println("MenuView#onConfigurationChanged")
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Tied to the window lifetime; unregisterReceiver in onDetachedFromWindow throws if this
        // registration did not happen.
        context.registerReceiver(configReceiver, IntentFilter().apply {
            addAction(Intent.ACTION_CONFIGURATION_CHANGED)
            addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
        })
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        context.unregisterReceiver(configReceiver)
    }

    val configReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when(intent?.action) {
                Intent.ACTION_CONFIGURATION_CHANGED -> {
                    val root = this@MenuView

                    val floatingMenu = root.findViewById<View>(R.id.floating_menu)

                    // Only a view added through WindowManager carries these params; otherwise the
                    // cast yields null and nothing is resized or moved.
                    val layoutParams = root.layoutParams as? WindowManager.LayoutParams
                    layoutParams?.let { params ->
                        val width = root.context.getScreenWidth()
                        val height = root.context.getScreenHeight()
                        val isLandscape = root.context.isLandscape() // 横、竖屏


                        params.width = width
                        params.height = height
                        // On API 30 and above in landscape the two measured values are swapped
                        // before being applied.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && isLandscape) {
                            params.width = height
                            params.height = width
                        }
                        // A failed update is only logged, and the menu is still repositioned
                        // below.
                        try {
                            val wm =
                                root.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                            wm.updateViewLayout(root, params)
                        } catch (e: java.lang.Exception) {
                            e.printStackTrace()
                        }

                        val srcW = this@MenuView.resources.getDimension(R.dimen.dp276).toInt()

                        // Example: window 1080 x 2400 px and srcW 828 px give x = (1080 - 828) / 2
                        // = 126 and y = (2400 - 828) / 3 = 524, using the size after any swap.
                        val x = (params.width.toFloat() - srcW) / 2
                        val y = (params.height.toFloat() - srcW) / 3
                        floatingMenu.x = x
                        floatingMenu.y = y
                    }
                }
            }
        }
    }

    companion object {
        var count = 0
    }
}
