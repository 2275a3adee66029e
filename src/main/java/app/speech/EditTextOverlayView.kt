/*
 * Shows a floating overlay over an accessibility node's on-screen rectangle while that node's text
 * is translated, then writes the translation back into the node. startTranslation adds or
 * repositions the window, shows the progress bar and subscribes to TranslationBinder's flowable.
 * Success goes to onTranslateResult, which broadcasts, records, fills the node, saves the text
 * pair under the node's view id and dismisses the overlay. Errors and nonzero result codes go
 * through showError instead. The optional handler gets message 300 after a success and 400 after
 * an error.
 */
package app.speech

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import app.evdatra.TranslationBinder
import app.system.isNetworkConnected
import app.system.setTextColorRes
import com.cylerex.overlay.R
import com.cylerex.overlay.translate.Trans
import com.cylerex.translate.language.R as LanguageR
import io.reactivex.functions.Consumer
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray

class EditTextOverlayView(context: Context, private val handler: Handler?) : FloatingOverlay(context) {
    /**
     * Reused by every startTranslation call as the buffer that getBoundsInScreen fills.
     */
    private val bounds = Rect()

    @SuppressLint("ClickableViewAccessibility")
    override fun createView(): View {
        // Inflating through a ContextThemeWrapper gives the layout the Material Components light
        // theme, whatever theme context itself carries.
        val inflater = LayoutInflater.from(ContextThemeWrapper(context, LanguageR.style.Theme_MaterialComponents_Light))
        val view = inflater.inflate(R.layout.layout_content_edit, null)
        view.setOnTouchListener { _, event ->
            when (event.action) {
                // A touch outside the overlay dismisses it; returning false leaves the event
                // unconsumed.
                MotionEvent.ACTION_OUTSIDE -> stopSpeaking()
            }
            false
        }
        return view
    }

    override fun stopSpeaking() {
        // The isAttachedToWindow guard is needed because removeViewImmediate throws for a view
        // that is not attached. The status text is cleared first, so the next time rootView is
        // shown it starts blank.
        if (rootView.isAttachedToWindow) {
            try {
                val tvStatus: TextView? = rootView.findViewById(R.id.tv_status)
                tvStatus?.visibility = View.GONE
                tvStatus?.text = ""
                windowManager.removeViewImmediate(rootView)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // The superclass teardown runs even when the view was never attached.
        super.stopSpeaking()
    }

    fun hideLoadingBar(rootView: View?) {
        val loading: ProgressBar? = rootView?.findViewById(R.id.loading_progress_bar)
        loading?.visibility = View.GONE
    }

    /**
     * 显示错误信息
     */
    fun showError(sourceText: String, targetLanguageTag: String, packageName: String, message: String) {
        val tvStatus: TextView = rootView.findViewById(R.id.tv_status)
        // With a network connection the failure shows as gray generic error text. Without one it
        // shows as red network-error text, and tapping it opens the wireless settings.
        if (context.isNetworkConnected()) {
            tvStatus.setText(R.string.text_translating_error)
            tvStatus.setTextColorRes(R.color.color_floating_failure_gray)
        } else {
            tvStatus.setTextColorRes(R.color.color_floating_failure_red)
            tvStatus.setOnClickListener {
                val intent = Intent(Settings.ACTION_WIRELESS_SETTINGS).apply {
                    // Starting an activity from a context that is not an Activity throws unless
                    // FLAG_ACTIVITY_NEW_TASK is set, and this view's context wraps the overlay's
                    // own context.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                tvStatus.context.startActivity(intent)
            }
            tvStatus.setText(R.string.network_error)
        }
        tvStatus.visibility = View.VISIBLE
        broadcastActionWithError("ACTION_EDIT_TEXT_TRANSLATE_ERROR", sourceText, targetLanguageTag, packageName, message)

        // 关闭进度条
        hideLoadingBar(tvStatus)

        // 关闭进度条
        hideLoadingBar(rootView)

        // The handler, if there is one, gets message 400 only after the error has been shown and
        // broadcast.
        handler?.sendEmptyMessage(400)
    }

    fun startTranslation(
        sourceText: String, sourceLanguage: String?, targetLanguageTag: String, packageName: String,
        nodeInfo: AccessibilityNodeInfo
    ) {
        // applyLayoutDefaults gets the current params, or null on first use. The object it returns
        // is then edited in place with the node's bounds.
        val params = applyLayoutDefaults(rootView.layoutParams as? WindowManager.LayoutParams)
        // Both checks stop a second addView, which the window manager rejects for a view that
        // already has a parent.
        if (!rootView.isAttachedToWindow && rootView.parent == null) {
            try {
                windowManager.addView(rootView, params)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Example: a node with left 40, top 300, right 1040 and bottom 420 gives x=40, y=300,
        // width=1000 and height=120, so the overlay takes the field's screen rectangle.
        nodeInfo.getBoundsInScreen(bounds)
        params.x = bounds.left
        params.y = bounds.top
        params.width = bounds.width()
        params.height = bounds.height()
        if (rootView.visibility != View.VISIBLE) {
            rootView.visibility = View.VISIBLE
        }

        try {
            // This still runs if addView failed above, and its own exception is caught too.
            windowManager.updateViewLayout(rootView, params)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // 显示进度条
        val loading: ProgressBar = rootView.findViewById(R.id.loading_progress_bar)
        loading.visibility = View.VISIBLE
        val onSuccess = Consumer<Trans> { trans: Trans ->
            onTranslateResult(sourceText, targetLanguageTag, packageName, nodeInfo, trans)
        }
        val onError = Consumer<Throwable> { throwable: Throwable ->
            onTranslateError(sourceText, targetLanguageTag, packageName, throwable)
        }
        // Both callbacks keep the original arguments, so results and errors are broadcast with the
        // same source text, target tag and package.
        TranslationBinder.createTranslationFlowable(sourceLanguage, targetLanguageTag, sourceText)
            .subscribe(onSuccess, onError)
    }

    fun scheduleDismiss(tvStatus: TextView) {
        // Dismisses the overlay 1200 ms after the runnable is posted to tvStatus's message queue.
        tvStatus.postDelayed({ stopSpeaking() }, 1200)
    }

    /**
     * 时道翻译成功时候的回调
     */
    private fun onTranslateResult(
        sourceText: String, targetLanguageTag: String, packageName: String,
        nodeInfo: AccessibilityNodeInfo, trans: Trans
    ) {
        val code = trans.result?.code
        // A missing result or code counts as a failure, the same as any code other than 0.
        if (code == null || code != 0) {
            showError(sourceText, targetLanguageTag, packageName, trans.result?.errorMessage ?: "unknown")
        } else {
            val translateSuccess = trans.result?.translation
            if (translateSuccess != null) {
                // The source language falls back to AUTO when the result reports none.
                val source: String = trans.result!!.sourceLanguage ?: "AUTO"
                broadcastTranslateSuccess("ACTION_EDIT_TEXT_TRANSLATE_SUCCESS", sourceText, source, targetLanguageTag, packageName, source = trans.result?.source ?: "unknown")
                // 插入翻译记录
                insertTranslateRecord(sourceText, translateSuccess, targetLanguageTag)

                // 填充翻译后的文本
                fillOverlayTranslate(nodeInfo, translateSuccess)
                // 保存上次的翻译记录
                if (sourceText != translateSuccess) {
                    saveLastTranslationResult(sourceText, translateSuccess, nodeInfo)
                }

                // 关闭进度条
                hideLoadingBar(rootView)

                // The overlay is removed right after the text is written into the node.
                stopSpeaking()

                handler?.sendEmptyMessage(300)
            } else {
                showError(sourceText, targetLanguageTag, packageName, "SUCCESS but translation==null")
            }
        }
    }

    private fun saveLastTranslationResult(sourceText: String, targetText: String, nodeInfo: AccessibilityNodeInfo) {
        val viewIdName = nodeInfo.viewIdResourceName
        // A node without a view id has no key to store under, and runs driven by the monkey test
        // tool never write preferences.
        if (TextUtils.isEmpty(viewIdName) || ActivityManager.isUserAMonkey()) {
            return
        }
        // Stored as a two-element JSON array with the source first. For example, hello translated
        // to hola gives ["hello","hola"].
        val json = buildJsonArray {
            add(sourceText)
            add(targetText)
        }.toString()
        val preferOverlay = context.getSharedPreferences("prefer_overlay", Context.MODE_PRIVATE)
        val editor = preferOverlay.edit()
        // The editor applies removals before puts, so the key ends up holding the new JSON. Each
        // view id therefore keeps only its last translation.
        editor.remove(viewIdName)
        editor.putString(viewIdName, json)
        editor.apply()
    }

    private fun fillOverlayTranslate(nodeInfo: AccessibilityNodeInfo, translateSuccess: String) {
        try {
            val arguments = Bundle()
            // ACTION_SET_TEXT replaces the node's whole text with the translation. Any exception
            // is swallowed, so a failed fill does not stop the rest of the success path.
            arguments.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, translateSuccess)
            // 向节点填充文本
            nodeInfo.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, arguments)
        } catch (e: Exception) {
        }
    }

    /**
     * 翻译失败时候的回调
     */
    private fun onTranslateError(sourceText: String, targetLanguageTag: String, packageName: String, e: Throwable) {
        // A throwable with no message is reported as "unknown".
        showError(sourceText, targetLanguageTag, packageName, e.message ?: "unknown")
    }
}
