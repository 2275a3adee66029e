/*
 * Translates the text of a set of accessibility nodes and opens an activity that shows each
 * original next to its translation. One IO coroutine does the work: it shows an overlay animation,
 * reads each node's trimmed text and detected language, and picks one target language for all of
 * them. It sends the texts to evdaTra as MultiTransModel requests, then pairs the results with the
 * nodes by index, adding each node's screen bounds. The top-level job and an async child that
 * never completes on its own keep the overlay state until that child is cancelled on either exit
 * path.
 */
package app.evdatra

import app.ui2.getTextOrDescription
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.cylerex.media.projection.ui.EvdaTraActivity
import com.cylerex.open.global.GlobalTranslateApi
import com.cylerex.overlay.R
import com.cylerex.tengine.MultiTransModel
import com.cylerex.tengine.evdaTra
import com.cylerex.translate.supportLanguages
import app.floating.FloatingOverlay
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import lang.detectLanguage
import overlay.loadEditTextLanguage
import overlayview.OverlayViewHelper
import app.system.isNetworkConnected
import app.ui.TranslatedNode
import java.util.Locale

/**
 * Set by every launch, and reset to null only by the cancellation handler of the run that set it.
 */
var job: Job? = null

@RequiresApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
fun Context.translateNodes(nodes: Set<AccessibilityNodeInfo>) {
    // Inside launch, this is the CoroutineScope, so the receiver Context is saved here for use in
    // the coroutine.
    val context = this
    // The last launched job is kept in the top-level job; a run clears it only while it is still
    // its own, so an older run never clears a newer one.
    job = CoroutineScope(Dispatchers.IO).launch {
        // This run's own Job, read by the cancellation handler and the empty-result path even
        // after job has been reassigned.
        val translationJob = coroutineContext.job
        withContext(Dispatchers.Main) {
            OverlayViewHelper.showAnimation(context)
        }

        // Never resumes; restores the overlay mark once the translation is cancelled or done
        val animationJob = async {
            // This continuation is never resumed, so the outer coroutine waits on this child until
            // it is cancelled, on failure or at the end below.
            suspendCancellableCoroutine<Any> {
                // Runs when animationJob is cancelled, either directly at the end or as a child
                // when translationJob is cancelled.
                it.invokeOnCancellation {
                    try {
                        val overlay = OverlayViewHelper.getOverlayView(context)
                        // The try lets a failed view lookup only print a trace, so the handler
                        // still reaches the job reset below.
                        overlay.setTag(R.id.mp_animation_view, "mark")
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    if (job === translationJob) job = null
                }
            }
        }
        animationJob.start()

        val texts = arrayListOf<String>()
        val sourceLanguages = arrayListOf<String?>()
        val targetLanguages = arrayListOf<String>()

        // Adds one entry per node in the set's iteration order, and that order is later used to
        // pair translations back to nodes by index; detectLanguage may yield null, hence String?.
        nodes.forEach {
            it.getTextOrDescription().trim().toString().let { text ->
                texts.add(text)
                sourceLanguages.add(text.detectLanguage())
            }
        }

        // Uses the configured target when it is non-empty. Otherwise it takes the device locale,
        // and if that is not in supportLanguages, the saved edit-text language. With no saved
        // language, the fallback is English.
        var targetLanguage = GlobalTranslateApi.instance.getTargetLanguage()
        if (targetLanguage.isNullOrEmpty()) {
            targetLanguage = Locale.getDefault().language
            val secondTargetLanguage =
                context.loadEditTextLanguage() ?: Locale.ENGLISH.language
            if (!supportLanguages.contains(targetLanguage)) {
                targetLanguage = secondTargetLanguage
            }
        }

        // One copy per node keeps the three lists the same length; three nodes give [t, t, t].
        repeat(nodes.size) {
            targetLanguages.add(targetLanguage)
        }

        val data = Bundle().apply {
            putStringArrayList("texts", texts)
            putStringArrayList("sourceLanguages", sourceLanguages)
            putStringArrayList("targetLanguages", targetLanguages)
        }

        // Falls back to FloatingOverlay.mApplication when the application context is not an
        // Application.
        val application = context.applicationContext as? Application ?: FloatingOverlay.mApplication

        // runBlocking parks this IO worker thread until evdaTra returns; a cancel of job is
        // not seen by this call until it finishes.
        val result = runBlocking {
            // Requests are built only if the texts and target lists are present; a missing source
            // list gives each model a null source. If the chain yields null, result becomes an
            // empty Bundle and the empty-items path runs.
            data.getStringArrayList("texts")?.let { texts ->
                data.getStringArrayList("sourceLanguages").let { sourceLanguages ->
                    data.getStringArrayList("targetLanguages")?.let { targetLanguages ->
                        texts.mapIndexed { index, text ->
                            MultiTransModel(
                                sourceLanguage = sourceLanguages?.get(index),
                                targetLanguage = targetLanguages[index],
                                text = text
                            )
                        }
                    }
                }
            }?.let { req ->
                req.onEach {
                    Log.v(
                        "Test_Rowan",
                        "evdaTra:sourceLanguage:${it.sourceLanguage}, targetLanguage:${it.targetLanguage}, this:${this}"
                    )
                }
                // The response list is read as index-aligned with req, which is what the node
                // pairing below relies on.
                val rsp = evdaTra(application.applicationContext, req, GlobalTranslateApi.instance.getAppKey(), GlobalTranslateApi.instance.getAppSecret())
                rsp.onEach {
                    Log.i(
                        "Test_Rowan",
                        "evdaTra:sourceLanguage:${it.sourceLanguage}, targetLanguage:${it.targetLanguage}, this:${this}"
                    )
                }
                // Turns the response into four parallel lists; only texts and translations are
                // read afterwards.
                Bundle().apply {
                    putStringArrayList("texts", rsp.mapTo(ArrayList()) { it.text })
                    putStringArrayList("sourceLanguages", rsp.mapTo(ArrayList()) { it.sourceLanguage })
                    putStringArrayList("targetLanguages", rsp.mapTo(ArrayList()) { it.targetLanguage })
                    putStringArrayList("translations", rsp.mapTo(ArrayList()) { it.translation })
                }
            }
        } ?: Bundle()

        // The i-th node takes the i-th text and translation, with null mapped to an empty string.
        val items: ArrayList<TranslatedNode> = result.getStringArrayList("texts")?.let { texts ->
            result.getStringArrayList("translations")?.let { translations ->
                nodes.mapIndexed { index, node ->
                    val text = texts.get(index) ?: ""
                    val translation = translations.get(index) ?: ""
                    // An empty translation gives status -1 and any other gives 1, so "" → -1 and
                    // "Hola" → 1.
                    val translateStatus = when {
                        TextUtils.isEmpty(translation) -> -1
                        else -> 1
                    }
                    Log.i("Test_Rowan", "mapIndexed:translateStatus:$translateStatus")
                    val rect = Rect()
                    // Bounds are read now, in screen coordinates, and travel with the item to the
                    // activity.
                    node.getBoundsInScreen(rect)
                    TranslatedNode(text, translation, translateStatus, rect)
                } as ArrayList<TranslatedNode>
            }
        } ?: arrayListOf()

        Log.i("Test_Rowan", "showMultiActivity:items:${items.size}, isActive:${this.isActive}")

        // Empty items means no request was built or no texts or translations came back; the toast
        // text depends on whether the network is connected.
        if (items.isEmpty()) {
            withContext(Dispatchers.Main) {
                Toast.makeText(
                    context.applicationContext,
                    if (context.isNetworkConnected()) {
                        R.string.text_translating_error
                    } else {
                        R.string.network_error
                    },
                    Toast.LENGTH_SHORT
                ).show()
                // Cancelling this translation also cancels animationJob, whose cancellation handler
                // restores the overlay mark and clears job if it is still this translation's.
                translationJob.cancel("cancel multi translate")
                // Still sent after the cancel above, because nothing between them suspends and so
                // nothing checks for cancellation.
                LocalBroadcastManager.getInstance(context.applicationContext).sendBroadcast(
                    Intent("com.cylerex.overlay.BROADCAST_ACTION_FLOATING_FINISH_MULTI")
                )
            }
        } else if (this.isActive) {
            // Runs only while this coroutine is still active. NEW_TASK is needed because the
            // context may not be an Activity.
            Intent(context, EvdaTraActivity::class.java).also {
                // The list is passed as Parcelable extras under the key "nodes".
                it.putParcelableArrayListExtra("nodes", items)
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(it)
            }
        }

        // On the success path animationJob is still suspended: cancelling it lets this coroutine
        // complete, and its cancellation handler sets the overlay mark and clears job at once.
        animationJob.cancel()
    }
}
