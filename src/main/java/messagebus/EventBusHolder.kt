/*
 * Holds two process-wide channels, each created lazily on first use: a private EventBus and a
 * PublishRelay of android Message objects.
 */
package messagebus

import android.os.Message
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus

object EventBusHolder{

    private val eventBus = lazy {
        EventBus.builder().build()
    }

    val messageRelay = lazy {
        PublishRelay.create<Message>()
    }

    fun subscribe(
        onNext: ((Message) -> Unit)
    ): Disposable {
        // Subscribers see only messages accepted after subscribing, on the main thread; callers
        // must dispose the returned Disposable.
        return messageRelay.value
            .subscribeOn(Schedulers.single())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                onNext(it)
            }) {
                obj: Throwable -> obj.printStackTrace()
            }
    }

    fun getEventBus(): EventBus {
        return eventBus.value
    }
}
