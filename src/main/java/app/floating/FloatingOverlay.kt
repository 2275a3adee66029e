/*
 * Owns a floating overlay window and drives it from integer-coded event bus messages. mApplication
 * must be assigned before anything else is read, because every lazy member starts from it. Reading
 * mContainer inflates the binding and adds a click listener. addContainerView builds the layout
 * params on a background thread, then adds the container on the main thread and scales it in.
 * onNext runs on the main thread and, by code, changes the handle icon, starts or stops media
 * projection, shows or hides loading, enters multi-translate mode or removes the container. The
 * delayed helpers feed codes 100 and 110 back into FloatingStateMachine.
 */
package app.floating

import analytics.FloatingStateMachine
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.os.Message
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewbinding.ViewBindings
import binding.FloatingBinding
import com.cylerex.media.projection.MediaProjectionService
import com.cylerex.overlay.R
import com.cylerex.overlay.service.AccessService
import com.cylerex.overlay.view.FloatingContainer
import com.cylerex.translate.language.R as LanguageR
import messagebus.EventBusHolder
import floatingmenu.FloatingMenu
import floatingmenu.getScreenWidth
import floatingmenu.isLandscape
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Collections

object FloatingOverlay {
    /**
     * Must be assigned first; reading any lazy member before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mApplication: Application

    /**
     * Inflated once on first read; inflateBinding throws if a required child view is missing.
     */
    private val mBindingLazy = lazy { inflateBinding(mApplication) }
    val mBinding: FloatingBinding by mBindingLazy

    /**
     * The listener is attached once, when the container is first read. The click transition is
     * recorded before the menu opens, so code 170 can see ClickEvent as the current state.
     */
    private val mContainerLazy = lazy {
        mBinding.root.apply {
            setOnClickListener {
                FloatingStateMachine.transitions.transition(FloatingStateMachine.MachineState.EventState.ClickEvent)
                mMenu.show(mApplication)
            }
        }
    }
    val mContainer: FloatingContainer by mContainerLazy

    /**
     * Looked up inside the container, so the first read also builds the container and its click
     * listener.
     */
    private val mHandleLazy = lazy { mContainer.findViewById<ImageView?>(R.id.floating_handle) }
    val mHandle: ImageView by mHandleLazy

    private val mIconLazy = lazy { mContainer.findViewById<ImageView?>(R.id.floating) }
    val mIcon: ImageView by mIconLazy

    private val mWindowManagerLazy = lazy {
        mApplication.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    }
    val mWindowManager: WindowManager by mWindowManagerLazy

    /**
     * TYPE_APPLICATION_OVERLAY is required from API 26, and TYPE_PHONE is used below that.
     * NOT_FOCUSABLE leaves key input with the app underneath. NOT_TOUCH_MODAL lets touches outside
     * this window pass through. WATCH_OUTSIDE_TOUCH still reports those outside touches as
     * ACTION_OUTSIDE.
     */
    private val mLayoutParamsLazy = lazy {
        @Suppress("DEPRECATION")
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        else
            WindowManager.LayoutParams.TYPE_PHONE

        WindowManager.LayoutParams(
            type,
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED or
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH or
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        ).apply {
            gravity = Gravity.TOP or Gravity.START
            // With TOP|START gravity, x and y are offsets from the top-left corner, so the window
            // starts at the computed centre point.
            mApplication.computeCenterPoint().let { x = it.x; y = it.y }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
            // Both checks pass on API 30 and up, so ALWAYS overrides SHORT_EDGES there. For
            // example, API 29 ends with SHORT_EDGES and API 30 ends with ALWAYS.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
            }
            // Replaces the TRANSLUCENT format passed to the constructor.
            format = PixelFormat.RGBA_8888
        }
    }
    val mLayoutParams: WindowManager.LayoutParams by mLayoutParamsLazy

    internal val mMenuLazy = lazy {
        FloatingMenu(mApplication, null)
    }
    private val mMenu: FloatingMenu by mMenuLazy

    private val mSubscriberLazy = lazy { TranslationOverlayController(mApplication) }
    private val mSubscriber: TranslationOverlayController by mSubscriberLazy

    internal val mSubscribersLazy = lazy {
        Collections.synchronizedSet(LinkedHashSet<Any>())
    }
    private val mSubscribers: MutableSet<Any> by mSubscribersLazy

    /**
     * Created on first launch. Coroutines started from onNext run on the main dispatcher.
     */
    private val mScopeLazy = lazy { MainScope() }

    private val mScope: CoroutineScope by mScopeLazy

    /*float view attached?*/
    // A view added through WindowManager gets a non-null parent, so null here means the container
    // is not on screen.
    fun isContainerAttached() = mContainer.parent != null

    @Synchronized
    fun addContainerView() {
        Flowable.fromCallable {
            mApplication.getIconSizePx()
            mLayoutParams
        }.subscribeOn(Schedulers.single())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ layoutParams ->
                layoutParams.apply {
                    if (!isContainerAttached()) {
                        try {
                            mWindowManager.addView(
                                mContainer,
                                layoutParams
                            )
                            showAnimate()
                        } catch (exception: Exception) {
                            exception.printStackTrace()
                        }
                    }
                }
            }, Throwable::printStackTrace)
    }

    /*scale the floating container in*/
    fun showAnimate() {
        // Both axes grow from 0 to full size together over 200 ms.
        val scaleX = ObjectAnimator.ofFloat(mContainer, "scaleX", 0.0f, 1.0f)
        val scaleY = ObjectAnimator.ofFloat(mContainer, "scaleY", 0.0f, 1.0f)
        val animatorSet = AnimatorSet().apply {
            duration = 200L
            playTogether(scaleX, scaleY)
        }
        animatorSet.start()
    }

    /**
     * The theme wrapper lets the Material-based layout inflate from an application context.
     * missingId always holds the id being checked. For example, if floating is found but
     * floating_handle is not, the exception names floating_handle. The root is cast to
     * FloatingContainer, which throws if the layout root has another type.
     */
    fun inflateBinding(context: Context): FloatingBinding {
        val contextWrapper: Context =
            ContextThemeWrapper(context, LanguageR.style.Theme_MaterialComponents)
        val root = LayoutInflater.from(contextWrapper)
            .inflate(R.layout.layout_floating, null, false)
        var missingId = R.id.floating
        val floating = ViewBindings.findChildViewById<AppCompatImageView>(root, missingId)
        if (floating != null) {
            missingId = R.id.floating_handle
            val floatingHandle = ViewBindings.findChildViewById<AppCompatImageView>(root, missingId)
            if (floatingHandle != null) {
                missingId = R.id.loading
                val loading = ViewBindings.findChildViewById<ProgressBar>(root, missingId)
                if (loading != null) {
                    return FloatingBinding(
                        root as FloatingContainer,
                        floating,
                        floatingHandle,
                        loading
                    )
                }
            }
        }
        throw NullPointerException("Missing required view with ID: ${root.resources.getResourceName(missingId)}")
    }

    fun updateIdleIcon() {
        val screenWidth = mApplication.getScreenWidth()
        mApplication.isLandscape()
        // The handle faces the nearer edge. For example, with a 1080 px width the midpoint is 540,
        // so x = 600 picks the right icon and x = 540 picks the left one.
        val resourceId = if (mLayoutParams.x > screenWidth / 2) R.drawable.float_state_idle_right
        else R.drawable.float_state_idle_left
        mHandle.setImageResource(resourceId)
        // Resource id 0 clears any background left by an earlier state.
        mHandle.setBackgroundResource(0)
    }

    /*half alpha, then back to idle state after a delay*/
    fun fadeAndShow() {
        // Half alpha marks the faded state, and code 121 or 161 sets it back to 1.
        mHandle.alpha = 0.5f
        if (!isContainerAttached()) {
            addContainerView()
        }
        // After 3000 ms it dispatches code 100, which returns the handle to the idle icon.
        mHandle.postDelayed({
            dispatchHideMessage()
        }, 3000L)
    }

    fun showClipboardState() {
        mHandle.setImageResource(R.drawable.float_state_static_clipboard)
        // After 5000 ms it tries the light state, which dispatchLightMessage applies only if the
        // machine is still in ErrorState.
        mHandle.postDelayed({
            dispatchLightMessage()
        }, 5000L)
    }

    /*back to idle state*/
    fun dispatchHideMessage() {
        FloatingStateMachine.dispatch(100)
    }

    /*light state, only while in error state*/
    fun dispatchLightMessage() {
        if (FloatingStateMachine.currentState == FloatingStateMachine.MachineState.ErrorState) {
            FloatingStateMachine.dispatch(110)
        }
    }

    /**
     * Runs on the main thread, so every branch may touch views directly. Codes 110, 140 and 160
     * first dismiss the menu and then still run their own branch below.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    internal fun onNext(message: Message) {
        // The menu's back, outside touch and items send these; the menu closes on them.
        if (message.what in arrayOf(110, 140, 160)) OverlayDismisser.dismiss()
        when (message.what) {
            10 -> {
                // The nodes AccessService collected on ACTION_DOWN.
                NodeSetUpdater(mContainer, message).update()
            }
            // Refreshes the idle icon for the current side, then re-adds the container if it was
            // removed.
            100 -> {
                updateIdleIcon()
                if (!isContainerAttached()) {
                    addContainerView()
                }
            }
            110 -> {
                mHandle.setImageResource(R.drawable.float_state_static_light)
                mHandle.scaleType = ImageView.ScaleType.CENTER
                val iconSize = mApplication.getIconSizePx() - 18.dpToPx().toInt()
            }
            120 -> {
                fadeAndShow()
            }
            121 -> {
                mHandle.alpha = 1.0f
            }
            // Hides the handle behind the detecting icon while media projection starts; code 131
            // reverses both steps.
            130 -> {
                mIcon.visibility = View.VISIBLE
                mIcon.setImageResource(R.drawable.float_state_working_detecting)
                mHandle.visibility = View.INVISIBLE
                MediaProjectionService.startActionStart(mApplication)
            }

            131 -> {
                mIcon.visibility = View.INVISIBLE
                mHandle.visibility = View.VISIBLE
                MediaProjectionService
                    .startActionStop(mApplication)
            }
            140 -> {
                mHandle.setImageResource(R.drawable.float_state_working_find_location)
            }
            // Dispatchers.Main posts the coroutine, so showLoading runs after this handler returns
            // and not inline. The same holds for hideLoading in code 151.
            150 -> {
                mScope.launch(Dispatchers.Main) {
                    showLoading()
                }
            }
            151 -> {
                mScope.launch(Dispatchers.Main) {
                    hideLoading()
                }
            }
            160 -> {
                mHandle.setImageResource(R.drawable.float_state_highlight)
                mHandle.alpha = 0.3f

                try {
                    // The isRegistered check keeps a repeat code 160 from registering the
                    // controller twice. Any failure is printed, and the service start and
                    // broadcast below still run.
                    if (!EventBusHolder.getEventBus().isRegistered(mSubscriber)) {
                        EventBusHolder.getEventBus().register(mSubscriber)
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
                mSubscriber.context.run {
                    startService(Intent(this, AccessService::class.java).apply {
                        action = "com.cylerex.overlay.core.AccessService#ACTION_NODES_START"
                    })
                    // Falls back when AccessService has no current package name.
                    val packageName = AccessService.currentPackageName?.toString() ?: ""
                    val intent = Intent("ACTION_SETUP_MULTI_TRANSLATE").apply {
                        putExtra("package_name", packageName)
                    }
                    // The broadcast is sent from the controller's own coroutine scope.
                    mSubscriber.scopeLazy.value.launch{
                        LocalBroadcastLambda(mSubscriber,intent)()
                    }
                }
            }
            161 -> {
                mHandle.alpha = 1.0f
                // Tells listeners that multi-translate mode is over, after the handle regains full
                // alpha.
                LocalBroadcastManager.getInstance(mApplication)
                    .sendBroadcast(Intent("com.cylerex.overlay.BROADCAST_ACTION_FLOATING_EXIT_MULTI"))
            }
            170 -> {
                // Locks on this object, so concurrent callers of the other @Synchronized method do
                // not overlap this removal step.
                synchronized(this) {
                    // After a click the menu is opening, so the container is removed at once
                    // without an animation.
                    if (FloatingStateMachine.currentState
                        == FloatingStateMachine.MachineState.EventState.ClickEvent
                    ) {
                        if (mContainer.isAttachedToWindow) {
                            mWindowManager.removeView(mContainer)
                        }
                    } else {
                        // isAttachedToWindow guards both paths, so a container that is not
                        // attached is left alone.
                        if (mContainer.isAttachedToWindow) {
                            // Starts at the current scale, so the container does not jump to
                            // another size before shrinking.
                            val scaleX = ObjectAnimator.ofFloat(
                                mContainer,
                                "scaleX",
                                mContainer.scaleX,
                                0.0f
                            )
                            val scaleY = ObjectAnimator.ofFloat(
                                mContainer,
                                "scaleY",
                                mContainer.scaleY,
                                0.0f
                            )
                            // The shrink is 200 ms, and its end is handled by AnimatorEndListener.
                            val endListener = AnimatorEndListener()
                            val animatorSet = AnimatorSet().apply {
                                duration = 200L
                                playTogether(scaleX, scaleY)
                                addListener(endListener)
                            }
                            animatorSet.start()
                        }
                    }
                }
                // Stored as not visible on both paths, even when the container was not attached.
                mApplication.saveFloatingVisible(false)
            }
            180 -> {
                showClipboardState()
            }
        }
    }
}
