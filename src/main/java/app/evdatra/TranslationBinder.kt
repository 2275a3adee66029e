/*
 * Runs a blocking translation on an IO thread and delivers the outcome as a Trans to a caller's
 * consumer on the main thread, keyed to one TextView. translateInto clears the view and calls
 * subscribeTranslation. subscribeTranslation cancels the subscription kept in the view's tag,
 * subscribes a new flowable from createTranslationFlowable and stores the new disposable back in
 * the tag, so each view has at most one live request. emitTranslation parses the JSON reply, and
 * failures reach the same consumer as a Trans with result code -1.
 */
package app.evdatra

import android.text.TextUtils
import android.widget.TextView
import app.floating.FloatingOverlay
import com.cylerex.overlay.R
import com.cylerex.overlay.translate.Trans
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import com.zaz.translate.app.translate
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject

object TranslationBinder {

    fun translateInto(
        tvTranslation: TextView,
        sourceText: String,
        from: String?,
        targetLanguage: String,
        onNext: Consumer<Trans>
    ): Disposable {
        // Clears the previous text so it is not shown while the new request is pending.
        tvTranslation.text = ""
        return subscribeTranslation(tvTranslation, from, targetLanguage, sourceText, onNext, Consumer {
            // Errors become a Trans with code -1, so the single onNext consumer handles both
            // outcomes.
            deliverTranslationError(from, targetLanguage, sourceText, onNext, it)
        })
    }

    internal fun subscribeTranslation(
        view: TextView,
        from: String?,
        targetLanguage: String,
        sourceText: String,
        onNext: Consumer<Trans>,
        onError: Consumer<Throwable?>
    ): Disposable {
        // Cancel any translation still bound to this view
        val pre = view.getTag(R.id.id_translation_view_disposable) as? Disposable
        if (pre != null && !pre.isDisposed) {
            pre.dispose()
        }
        // Binding to the view ends the stream when the view is detached, so no result is delivered
        // to a removed view.
        val disposable = createTranslationFlowable(from, targetLanguage, sourceText)
            .bindToLifecycle(view)
            .subscribe(onNext, onError)
        // Stored under this tag so the next call on the same view can find and cancel it.
        view.setTag(R.id.id_translation_view_disposable, disposable)
        return disposable
    }

    internal fun createTranslationFlowable(
        from: String?,
        targetLanguage: String,
        sourceText: String
    ): Flowable<Trans> {
        // subscribeOn keeps the blocking translate call off the main thread, and observeOn lets
        // consumers update views directly.
        return Flowable.create<Trans>({ emitter -> emitTranslation(from, targetLanguage, sourceText, emitter) }, BackpressureStrategy.BUFFER)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    private fun deliverTranslationError(
        from: String?,
        targetLanguage: String,
        sourceText: String,
        onNext: Consumer<Trans>,
        throwable: Throwable?
    ) {
        throwable?.printStackTrace()

        val trans = Trans(from, targetLanguage, sourceText).also {
            it.result = Trans.TransResult(
                -1,
                null,
                throwable?.message,
                null
            )
        }
        onNext.accept(trans)
    }

    private fun emitTranslation(from: String?, targetLanguage: String, sourceText: String, emitter: FlowableEmitter<Trans>) {
        val trans = Trans(from, targetLanguage, sourceText)
        try {
            val responseJson = FloatingOverlay.mApplication.translate(sourceText, from, targetLanguage)
            // A null reply still emits the Trans, but without a result set here.
            if(responseJson != null) {
                val translationJson = JSONObject(responseJson)
                val translation =
                    if (translationJson.has("translation")) translationJson.getString("translation") else null
                val error =
                    if (translationJson.has("errorMessage")) translationJson.getString("errorMessage") else null
                val source =
                    if (translationJson.has("source")) translationJson.getString("source") else null
                trans.result = Trans.TransResult(
                    if (TextUtils.isEmpty(translation)) -1 else 0,
                    translation,
                    error,
                    null,
                    false,
                    source ?: "unknown"
                )
            }
            // Skipped when the subscriber has already disposed, as happens after a newer request
            // on the same view.
            if (!emitter.isCancelled) emitter.onNext(trans)
        } catch (exp: Exception) {
            exp.printStackTrace()
            trans.result = Trans.TransResult(
                -1,
                null,
                exp.message,
                null
            )
            if (!emitter.isCancelled) emitter.tryOnError(exp)
        }
        if (!emitter.isCancelled) emitter.onComplete()
    }

}
