/*
 * Shows a floating window over a rectangle of on-screen text, translates that text and fills the
 * window with the result. `showForText` resets the stored texts and sizes the window to the
 * rectangle. It then detects the source language off the main thread, picks a target language and
 * hands the text to `translateInto`. Its callbacks send success or error broadcasts and call
 * `showTranslation`, which also plays a one-time click guide. Tapping the window broadcasts the
 * stored source and target data and closes the window, and a touch outside it also closes it.
 */
package app.speech

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import app.system.setTextColorRes
import com.airbnb.lottie.LottieAnimationView
import com.cylerex.overlay.R
import com.cylerex.translate.language.R as LanguageR
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import lang.detectLanguage
import lang.matchTargetLanguage

/**
 * Subclasses can override `onTranslationUpdated`, `showAt` and `showForText`; window access and
 * broadcasting come from `FloatingOverlay`.
 */
open class FloatingTranslateView(context: Context) : FloatingOverlay(context), View.OnClickListener {

    /**
     * These four fields are cleared by `showForText` and filled as detection and translation
     * finish. `onClick` sends them as broadcast extras, so a tap before translation ends sends
     * empty strings.
     */
    private var sourceText: String? = null
    private var targetText: String? = null
    private var targetLanguage: String? = null
    private var sourceLanguage: String? = null
    /**
     * `MainScope` runs the launched coroutines on the main dispatcher, so view updates inside them
     * need no thread switch.
     */
    private val scope by lazy { MainScope() }

    /**
     * Null means the preference has not been read yet; after the first `showTranslation` it caches
     * the read value, and it becomes false once the guide has played.
     */
    private var mShowClickGuide: Boolean? = null
    fun showTranslation(result: String, targetLanguage: String) {
        rootView.findViewById<TextView>(R.id.tv_translation).let {
            it.text = result
            it.setTextColorRes(R.color.color_floating_translation)
            it.setTag(R.id.id_translation_view_trans_result, it.text)
            // The elvis operator keeps any cached value, so preferences are read at most once per
            // instance. Under a monkey test run preferences are skipped and the guide counts as
            // not yet shown.
            mShowClickGuide =
                mShowClickGuide ?: if (!ActivityManager.isUserAMonkey()) {
                    context.getSharedPreferences(
                        "default_key_value",
                        Context.MODE_PRIVATE
                    )?.getBoolean(
                        "key_overlay_text_is_show_click_guide",
                        true,
                    ) ?: true
                } else {
                    true
                }
            // The click guide animation is shown only once
            if (mShowClickGuide != false) {
                // The guide is capped at the dp54 dimension. It appears after 400 ms and hides at
                // 4000 ms, so it is visible for about 3.6 seconds.
                rootView.findViewById<LottieAnimationView>(R.id.lottie_guide).apply {
                    maxHeight = this@FloatingTranslateView.context.resources.getDimension(R.dimen.dp54).toInt()
                    maxWidth = this@FloatingTranslateView.context.resources.getDimension(R.dimen.dp54).toInt()
                    scaleType = ImageView.ScaleType.CENTER_INSIDE
                    scale = 1f
                    postDelayed({
                        visibility = View.VISIBLE
                    }, 400)
                    postDelayed({
                        visibility = View.GONE
                    }, 4000)
                    // The in-memory flag is cleared before persisting, so later calls on this
                    // instance skip the guide even when the preference write is skipped under a
                    // monkey run.
                    mShowClickGuide = false
                    if (!ActivityManager.isUserAMonkey()) {
                        this@FloatingTranslateView.context.getSharedPreferences(
                            "default_key_value",
                            Context.MODE_PRIVATE
                        )?.edit()
                            ?.putBoolean(
                                "key_overlay_text_is_show_click_guide",
                                false
                            )?.apply()
                    }
                }
            }

            // The loading bar is hidden only after the text is set, and the subclass hook runs
            // last with the filled TextView.
            hideLoading(rootView)
            onTranslationUpdated(result, targetLanguage, it)
        }
    }

    /**
     * The view is inflated through a light MaterialComponents theme wrapper, which the layout's
     * widgets are given as their theme.
     */
    override fun createView(): View {
        return View.inflate(
            ContextThemeWrapper(
                context,
                LanguageR.style.Theme_MaterialComponents_Light,
            ),
            R.layout.layout_content_view_simple,
            null,
        )
            .also { view ->
                view.setOnTouchListener { v, event ->
                    when (event.action) {
                        // `performClick` reaches `onClick` only while `showForText` has set the
                        // click listener; `stopSpeaking` removes it.
                        MotionEvent.ACTION_DOWN -> {
                            v.performClick()
                        }

                        // An outside touch closes the window; this fires only when the window is
                        // set up to receive outside-touch events.
                        MotionEvent.ACTION_OUTSIDE -> {
                            stopSpeaking()
                        }
                    }
                    // Returning false leaves the event unconsumed, so the view's own handling
                    // still runs.
                    return@setOnTouchListener false
                }
            }
    }

    open fun onTranslationUpdated(
        translation: String,
        targetLanguageTag: String,
        tvTranslation: TextView,
    ) = Unit

    /**
     * Moves the window to (x, y) but leaves it GONE, so it is placed or re-placed without being
     * shown. Add and update failures are only printed.
     */
    open fun showAt(x: Int, y: Int) {
        val lp = applyLayoutDefaults(rootView.layoutParams as? WindowManager.LayoutParams)
        lp.x = x
        lp.y = y
        rootView.visibility = View.GONE
        try {
            if (!rootView.isAttachedToWindow) {
                windowManager.addView(rootView, lp)
            } else {
                windowManager.updateViewLayout(rootView, lp)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    open fun showForText(text: CharSequence, packageName: String, rectInScreen: Rect) {
        rootView.setOnClickListener(this)

        sourceText = text.toString()
        targetText = ""
        targetLanguage = ""
        sourceLanguage = ""
        if (!rootView.isAttachedToWindow) {
            try {
                windowManager.addView(
                    rootView, rootView.layoutParams
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // The key joins text, rectangle and package, for example "Hi" + "[10,20][110,60]" + "pkg".
        // When it matches the last request and the window is visible, nothing is redone.
        val nodeInfoString = text.toString() + rectInScreen.toShortString() + packageName
        if (rootView.getTag(R.id.id_content_view_node_info) == nodeInfoString
            && rootView.visibility == View.VISIBLE
        ) {
            return
        }
        rootView.also {
            it.setTag(R.id.id_content_view_node_info, nodeInfoString)
            if (rootView.visibility != View.VISIBLE) {
                rootView.visibility = View.VISIBLE
            }
            // The window exactly covers the rectangle: for left 10, top 20, right 110, bottom 60,
            // it gets width 100, height 40 and x 10, y 20. TOP|START makes x and y offsets from
            // the top-left corner.
            val lp = rootView.layoutParams as WindowManager.LayoutParams
            lp.width = rectInScreen.width()
            lp.height = rectInScreen.height()
            lp.x = rectInScreen.left
            lp.y = rectInScreen.top
            lp.gravity = Gravity.TOP or Gravity.START
            try {
                val contentString = text.toString()

                // Empty text gets no translation, only the layout update below.
                if (contentString.isNotEmpty()) {
                    scope.launch {
                        // Language detection runs on the IO dispatcher; target matching and all
                        // view work stay on the main thread.
                        val srcLanguage = withContext(Dispatchers.IO) { contentString.detectLanguage() }

                        val dstLanguage = matchTargetLanguage(context, contentString)
                        targetLanguage = dstLanguage
                        sourceLanguage = srcLanguage

                        // The window may have been removed by `stopSpeaking` while detection ran,
                        // so translation starts only if it is still attached.
                        if (rootView.isAttachedToWindow) {
                            rootView.findViewById<TextView>(R.id.tv_translation).text = ""
                            val progressBar =
                                rootView.findViewById<ProgressBar>(R.id.loading_progress_bar)
                            progressBar?.visibility = View.VISIBLE
                            broadcastAction(
                                sourceText = contentString, targetLanguageTag = dstLanguage, packageName = packageName,
                            )
                            translateInto(
                                    rootView.findViewById<TextView>(R.id.tv_translation),
                                    text = contentString,
                                    sourceLang = srcLanguage,
                                    targetLang = dstLanguage,
                                    onSuccess = { trans ->
                                        trans.result?.translation?.trim().run {
                                            if (isNullOrEmpty().not()) {
                                                targetText = this
                                                broadcastTranslateSuccess(
                                                    sourceText = contentString,
                                                    sourceLanguage = srcLanguage ?: "AUTO",
                                                    targetLanguage = dstLanguage, packageName = packageName,
                                                    source = trans.result?.source ?: "unknown"
                                                )
                                                // The emptiness check above ensures the result is
                                                // not null here.
                                                showTranslation(this!!, dstLanguage)
                                            } else {
                                                hideLoading(rootView)
                                            }
                                        }
                                    }, onFailure = { trans ->
                                        broadcastActionWithError(
                                            sourceText = contentString, targetLanguageTag = dstLanguage, packageName = packageName,
                                            errorMessage = trans.result?.errorMessage ?: "unknown",
                                        )
                                        hideLoading(rootView)
                                    },
                                )
                        }
                    }
                }
                // `launch` returns without waiting for the coroutine, so the new size and position
                // are applied before detection and translation finish. A failure here is only
                // printed.
                windowManager.updateViewLayout(rootView, lp)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Tolerates a null view and a layout without the progress bar.
     */
    private fun hideLoading(view: View?) {
        val progressBar = view?.findViewById<ProgressBar>(R.id.loading_progress_bar)
        progressBar?.visibility = View.GONE
    }

    /**
     * The view is removed only while attached. Removing the click listener stops stale taps, and
     * clearing the text keeps the old result from showing when the window is added again. The
     * superclass runs in every case.
     */
    override fun stopSpeaking() {
        if (rootView.isAttachedToWindow) {
            try {
                rootView.setOnClickListener(null)
                rootView.findViewById<TextView>(R.id.tv_translation).text = ""
                windowManager.removeViewImmediate(rootView)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        super.stopSpeaking()
    }

    /**
     * Only taps on the root view count. The four stored values are broadcast first, then the
     * window is closed.
     */
    override fun onClick(v: View?) {
        if (v == rootView) {
            broadcastManager.sendBroadcast(Intent("broadcast_simple_click").apply {
                putExtra("source_text", sourceText)
                putExtra("source_language", sourceLanguage)
                putExtra("target_text", targetText)
                putExtra("target_language", targetLanguage)
            })
            stopSpeaking()
        }
    }
}
