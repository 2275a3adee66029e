/*
 * Translates one piece of overlay text and reports its progress through local broadcasts. It picks
 * a target language, sends a start broadcast, then subscribes on the main thread with a result
 * handler and an error handler. Both handlers hide the overlay's loading bar and write either the
 * translation or an error message into the given text view, then broadcast success or error.
 */
package app.floating

import android.content.Intent
import android.provider.Settings
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.isVisible
import app.evdatra.TranslationBinder
import app.floating.TranslationOverlayController.NodeOverlayView
import app.system.isNetworkConnected
import app.system.setTextColorRes
import com.cylerex.overlay.R
import com.cylerex.overlay.translate.Trans
import io.reactivex.functions.Consumer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import lang.matchTargetLanguage

class TranslateCoroutine(private val host: NodeOverlayView, private val originText: String, private val itemView: TextView) {

    suspend fun run() {
            val targetLanguage = matchTargetLanguage(host.context, originText)
            // A missing package name is sent as an empty string, both here and in the success
            // broadcast.
            val packageName = host.packageName ?: ""
            val intentStart = Intent("ACTION_MULTI_TRANSLATE_START").apply {
                putExtra("source_text", originText)
                putExtra("target_language", targetLanguage)
                putExtra("package_name", packageName)
            }

            // This runs in its own coroutine, so run goes on to subscribe without waiting for the
            // start broadcast to be sent.
            GlobalScope.launch {
                host.broadcastManagerLazy.value.sendBroadcast(intentStart)
            }
            // Hides the loading bar first; a missing result or code counts as failure, so code 0
            // succeeds while code 3 or null fails.
            val onResult = Consumer<Trans> { t ->
                host.contentView.findViewById<ProgressBar>(R.id.loading_progress_bar).isVisible = false
                val errCode=t.result?.code
                if ((errCode==null)||(errCode != 0)) {
                    // When online, a failure shows the generic error in gray. When offline, it
                    // shows the network error in red and makes the text open wireless settings
                    // when tapped, with the new-task flag so a non-activity context can start it.
                    if (host.context.isNetworkConnected()) {
                        itemView.setText(R.string.text_translating_error)
                        itemView.setTextColorRes(R.color.color_floating_failure_gray)
                    }else {
                        itemView.setTextColorRes(R.color.color_floating_failure_red)
                        itemView.setOnClickListener {
                            val intent = Intent(Settings.ACTION_WIRELESS_SETTINGS).apply {
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            }
                            itemView.context.startActivity(intent)
                        }
                        itemView.setText(R.string.network_error)
                    }
                    // A failed result always sends an error broadcast, with "failure" as the
                    // reason when no message came back.
                    val failureReason = t.result?.errorMessage ?: "failure"
                    val intentFailure: Intent = Intent("ACTION_MULTI_TRANSLATE_ERROR").apply {
                        putExtra("error", failureReason)
                    }
                    host.broadcastManagerLazy.value.sendBroadcast(intentFailure)
                } else {
                    itemView.text = t.result?.translation
                    val intentSuccess = Intent("ACTION_MULTI_TRANSLATE_SUCCESS").apply {
                        putExtra("target_language", targetLanguage ?: "")
                        putExtra("package_name", host.packageName ?: "")
                        // Success reports the language, package and source, using an empty string
                        // or "unknown" for missing values.
                        putExtra("translate_source", t.result?.source ?: "unknown")
                    }
                    host.broadcastManagerLazy.value.sendBroadcast(intentSuccess)
                }
            }

            // Shows the same online and offline error states as a failed result, but sends an
            // error broadcast only when the throwable and its message are both non-null.
            val onError = Consumer<Throwable?> { t ->
                if (host.context.isNetworkConnected())
                {
                    itemView.setText(R.string.text_translating_error)
                    itemView.setTextColorRes(R.color.color_floating_failure_gray)
                } else {
                    itemView.setTextColorRes(R.color.color_floating_failure_red)
                    itemView.setOnClickListener {
                        val intent = Intent(Settings.ACTION_WIRELESS_SETTINGS).apply {
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        itemView.context.startActivity(intent)
                    }
                    itemView.setText(R.string.network_error)
                }
                t?.printStackTrace()
                host.contentView.findViewById<ProgressBar>(R.id.loading_progress_bar).isVisible = false
                val error = t?.message
                if (error!=null) {
                    val intent = Intent("ACTION_MULTI_TRANSLATE_ERROR").apply {
                        putExtra("error", error)
                    }
                    host.broadcastManagerLazy.value.sendBroadcast(intent)
                }
            }

            // The subscription updates views, so it is bound on the main thread.
            withContext(Dispatchers.Main) {
                TranslationBinder.subscribeTranslation(itemView, null, targetLanguage, originText, onResult, onError)
            }

    }
}
