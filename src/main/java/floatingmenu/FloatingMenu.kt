/*
 * Shows a full-screen overlay holding a circular menu of action items, animates it in, and turns
 * item taps into state-machine events, local broadcasts and calls to the optional click listener.
 * show inflates the menu once through createMenuView and caches it in menuView. MenuRemoveListener
 * clears that cache after removing the view, so the next show builds a fresh one. Backdrop taps,
 * outside touches and the back key all dispatch the same event 110 to FloatingStateMachine.
 */
package floatingmenu

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.cylerex.overlay.R
import com.cylerex.overlay.view.menu.MenuView
import analytics.FloatingStateMachine
import app.floating.AccessibilityChecker
import app.floating.OverlayHideAnimator
import app.floating.overlayParams
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import java.util.Locale

class FloatingMenu(
    private val context: Context,
    private val clickListener: View.OnClickListener?
) {

    private val mainHandler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }

    /**
     * Height and width read the same dimension, in pixels, so the menu is placed as a square.
     */
    private val menuHeight: Float by lazy {
        context.resources.getDimension(R.dimen.dp276)
    }

    private val menuWidth: Float by lazy {
        context.resources.getDimension(R.dimen.dp276)
    }

    private val broadcastManager: LocalBroadcastManager by lazy {
        LocalBroadcastManager.getInstance(context)
    }

    /**
     * Cached overlay root; null before the first show and again after MenuRemoveListener has
     * removed it from the window.
     */
    var menuView: ViewGroup? = null

    /**
     * Coroutines launched from item clicks run on the main thread through this scope.
     */
    private val mainScope by lazy {
        MainScope()
    }

    /**
     * Returns at once when the cached view is already on screen; otherwise it adds the view
     * full-screen, positions and animates the menu, and only then announces ACTION_MENU_SHOW.
     */
    internal fun show(context: Context) {
        var parent: ViewGroup = menuView ?: createMenuView(context).also {
            menuView = it
        }
        if (parent.isAttachedToWindow) {
            return
        }
        // The overlay spans the whole screen from the origin, so taps outside the menu land on the
        // backdrop view.
        val params = overlayParams
        params.width = WindowManager.LayoutParams.MATCH_PARENT
        params.height = WindowManager.LayoutParams.MATCH_PARENT
        params.x = 0
        params.y = 0
        with(parent.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager) {
            try {
                if (!parent.isAttachedToWindow) {
                    addView(parent, params)
                } else {
                    updateViewLayout(parent, params)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Nothing was shown, so the menu is neither animated nor announced.
                return
            }
        }
        // A tap on the backdrop dispatches event 110.
        parent.setOnClickListener(Companion::onMenuViewClick)

        val menuContainer = parent.findViewById<View>(R.id.floating_menu)

        val isLandscape = parent.context.isLandscape()
        val screenW = parent.context.getScreenWidth()
        val screenH = parent.context.getScreenHeight()
        // Centred horizontally and a third of the way down; e.g. a 1080×2340 screen and an 828 px
        // menu give x = (1080 − 828) / 2 = 126 and y = (2340 − 828) / 3 = 504.
        var startX = (screenW - menuWidth) / 2
        var startY = (screenH - menuHeight) / 3

        // On API 30+ in landscape, screen width and height are swapped for the position
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (isLandscape) {
                startX = (screenH - menuWidth) / 2
                startY = (screenW - menuHeight) / 3
            }
        }

        // In right-to-left locales the horizontal offset is mirrored, counted from the right edge
        // of the width used above (x itself is always measured from the left).
        if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL) {
            // With the centred start the mirror gives the same value: 1080 − 828 − 126 = 126.
            val width = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && isLandscape) screenH else screenW
            startX = width - menuWidth - startX
        }

        menuContainer.x = startX
        menuContainer.y = startY

        menuContainer.pivotX = menuWidth / 2
        menuContainer.pivotY = menuHeight / 2
        // Scale and alpha run on the whole overlay, growing it from 30% to full size and opacity
        // over 200 ms.
        val scaleX: ObjectAnimator = ObjectAnimator.ofFloat(parent, "scaleX", 0.3f, 1f)
        val scaleY: ObjectAnimator = ObjectAnimator.ofFloat(parent, "scaleY", 0.3f, 1f)
        val alpha: ObjectAnimator = ObjectAnimator.ofFloat(parent, "alpha", 0.3f, 1f)
        val set = AnimatorSet()
        set.playTogether(scaleX, scaleY, alpha)
        set.duration = 200
        set.start()
        broadcastManager.sendAction("ACTION_MENU_SHOW")
    }

    /**
     * Closes the menu with its hide animation; the view is removed when the animation ends.
     */
    fun dismiss(context: Context) {
        OverlayHideAnimator.hide()
    }

    /**
     * The Material theme wrapper styles the inflated items, and inflating with no parent leaves
     * attachment to show.
     */
    private fun createMenuView(context: Context): ViewGroup{
        val wrapper = ContextThemeWrapper(context, android.R.style.Theme_Material)
        val menu = LayoutInflater.from(wrapper).
                    inflate(R.layout.layout_floating_menu, null) as ViewGroup
        val trans = menu.findViewById<View>(R.id.tv_trans_all)
        val move = menu.findViewById<View>(R.id.tv_move)
        val search = menu.findViewById<View>(R.id.tv_search)
        val close = menu.findViewById<View>(R.id.tv_close)
        val setting = menu.findViewById<View>(R.id.tv_setting)
        val dict = menu.findViewById<View>(R.id.ib_dict)
        move.setOnClickListener(this::onItemClick)
        close.setOnClickListener(this::onItemClick)
        search.setOnClickListener(this::onItemClick)
        setting.setOnClickListener(this::onItemClick)
        trans.setOnClickListener(this::onItemClick)
        dict.setOnClickListener(this::onItemClick)
        // Every item shares onItemClick; the root also gets the touch handler.
        menu.setOnTouchListener(Companion::onMenuTouch)
        if (menu is MenuView) {
            // Returning true marks the back key as consumed after dispatching 110.
            menu.onBackClickListener = {
                FloatingStateMachine.dispatch(110)
                true
            }
        }
        // Search is hidden, so the visibility check below leaves it out of the circle.
        search.visibility = View.GONE
        val items = ArrayList<View>()
        items.add(trans)
        items.add(move)
        if (search.visibility == View.VISIBLE) {
            items.add(search)
        }
        items.add(close)
        items.add(setting)
        // With four items the angle is 360 / 4 = 90, placing them at 0, 90, 180 and 270 degrees;
        // the dict button is not in the list and keeps its inflated position.
        val angle = 360f / items.size
        items.forEachIndexed { index, view ->
            val lp: ConstraintLayout.LayoutParams =
                view.layoutParams as ConstraintLayout.LayoutParams
            lp.circleAngle = index * angle
        }
        return menu
    }

    /**
     * Each branch handles its item first, then the tap is always passed on to clickListener,
     * including for search, which has no handling here.
     */
    private fun onItemClick(v: View){
        when (v.id) {
            R.id.tv_trans_all -> {
                // sendBroadcastSync delivers this intent to local receivers before returning,
                // ahead of the asynchronous click action.
                broadcastManager.sendBroadcastSync(Intent("com.cylerex.overlay.BROADCAST_ACTION_FLOATING_OPEN"))
                broadcastManager.sendAction("ACTION_MENU_CLICK_TRANS_ALL")
                // Event 160 is dispatched 600 ms later, and only if the accessibility check
                // returns true.
                mainScope.launch {
                    if (AccessibilityChecker.ensureAccessibilityEnabled(context)){
                        mainHandler.postDelayed(Companion::trackDelayedAction, 600)
                    }
                }
            }
            R.id.tv_move -> {
                FloatingStateMachine.dispatch(110)
                broadcastManager.sendAction("ACTION_MENU_CLICK_PHOTO")
            }
            R.id.tv_close -> {
                FloatingStateMachine.dispatch(140)
                broadcastManager.sendAction("ACTION_MENU_CLICK_MOVE")
            }
            R.id.tv_search -> {

            }
            R.id.tv_setting -> {
                FloatingStateMachine.dispatch(110)
                val context = v.context
                val intent = Intent("com.cylerex.translate.ACTION_FOR_MAIN")
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.setPackage(context.packageName)
                // Request code 100 with FLAG_UPDATE_CURRENT reuses the same PendingIntent slot on
                // every tap; send() starts the app's main activity in a new task.
                val pen = PendingIntent.getActivity(context, 100, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT)
                pen.send()
                broadcastManager.sendAction("ACTION_MENU_CLICK_SETTING")
            }
            R.id.ib_dict -> {
                broadcastManager.sendAction("ACTION_MENU_CLICK_DICT")
                FloatingStateMachine.dispatch(110)

            }
        }
        clickListener?.onClick(v)
    }

    companion object {
        @JvmStatic
        private fun onMenuViewClick(v: View) {
            FloatingStateMachine.dispatch(110)
        }

        @JvmStatic
        private fun onMenuTouch(v: View, event: MotionEvent): Boolean {
            // Outside touches dispatch 110, like a backdrop tap.
            if (event.action == MotionEvent.ACTION_OUTSIDE) {
                FloatingStateMachine.dispatch(110)
            }
            if (event.action == MotionEvent.ACTION_UP) {
                v.performClick()
            }
            // Returning false leaves the event to the view's normal touch handling.
            return false
        }

        @JvmStatic
        private fun trackDelayedAction(){
            FloatingStateMachine.dispatch(160)
        }
    }
}
