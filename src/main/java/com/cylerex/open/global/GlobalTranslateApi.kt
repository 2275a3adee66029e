/*
 * Keeps a process-wide translation entry point: a lazily created singleton holds an ApiImpl with
 * the app key, secret, callback and language settings. init fills that holder once, guarded by an
 * atomic flag, and destroy drops it and clears the flag. startGlobalTranslate checks key, secret
 * and overlay permission in that order, reports the first failure through the holder, and
 * otherwise starts AccessService with a start action. The remaining accessors read or write
 * through the holder and return null or do nothing while it is absent.
 */
package com.cylerex.open.global

import android.content.Context
import android.content.Intent
import androidx.annotation.Keep
import app.system.isAccessServiceEnabled
import app.system.isOverlayPermitted
import com.cylerex.overlay.service.AccessService
import java.util.concurrent.atomic.AtomicBoolean

@Keep
class GlobalTranslateApi {

    @Keep
    companion object {

        @JvmStatic
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { GlobalTranslateApi() }

        const val ERROR_CODE_PERMISSION_SYSTEM_ALERT_WINDOW_DISABLE = -100
        const val ERROR_CODE_PERMISSION_ACCESSIBILITY_DISABLE = -101
        const val ERROR_CODE_APP_KEY = -102
        const val ERROR_CODE_APP_SECRET = -103

        const val ERROR_CODE_UNKNOWN = -109

    }

    private var mApiImpl: ApiImpl? = null
    private val isInit = AtomicBoolean(false)

     /**
     * 密钥的初始化操作
     * @param key app key
     * @param secret  app secret
     */
    @Keep
    fun init(key: String, secret: String, callback: ICallback? = null) {
        // Only the first call after construction or after destroy applies its arguments; later
        // calls return without touching key, secret or callback.
        if(isInit.compareAndSet(false, true)) {
            if(mApiImpl == null) {
                mApiImpl = ApiImpl()
            }
            mApiImpl?.apply {
                this.key = key
                this.secret = secret
                this.callback = callback
            }
        }
    }

    @Keep
    fun isInit(): Boolean {
        return isInit.get()
    }

    @Keep
    fun destroy() {
        mApiImpl?.callback = null
        mApiImpl = null

        // Clearing the flag after dropping the holder lets the next init build a fresh ApiImpl.
        isInit.compareAndSet(true, false)
    }

    /**
     * 翻译api
     */
    @Keep
    fun startGlobalTranslate(context: Context) {
        // Without a prior init the holder is null, so the whole block is skipped and no error code
        // is reported.
        mApiImpl?.apply {
            if(key.isNullOrEmpty()) {
                reportError(ERROR_CODE_APP_KEY, "Please call GlobalTranslateApi.init() first!")
                return@apply
            }
            if(secret.isNullOrEmpty()) {
                reportError(ERROR_CODE_APP_SECRET, "Please call GlobalTranslateApi.init() first!")
                return@apply
            }

            if(!context.isOverlayPermitted()) {
                // system alert permission disabled
                reportError(ERROR_CODE_PERMISSION_SYSTEM_ALERT_WINDOW_DISABLE,
                    "Please open android.permission.SYSTEM_ALERT_WINDOW first.")
                return@apply
            }

            context.startService(Intent(context, AccessService::class.java).apply {
                action = "com.cylerex.overlay.core.AccessService#ACTION_NODES_START"
            })
        }
    }

    internal fun getAppKey(): String? {
        return mApiImpl?.run {
            // A null key is reported and replaced by an empty string, while an empty non-null key
            // is returned unchanged; before init the result is null.
            if(this@run.key == null) {
                reportError(ERROR_CODE_APP_KEY, "Please call GlobalTranslateApi.init() first!")
                ""
            } else {
                this@run.key
            }
        }
    }

    internal fun getAppSecret(): String? {
        return mApiImpl?.run {
            if(this@run.secret == null) {
                reportError(ERROR_CODE_APP_SECRET, "Please call GlobalTranslateApi.init() first!")
                ""
            } else {
                this@run.secret
            }
        }
    }


    @Keep
    fun isAccessibilityEnabled(context: Context): Boolean? {
        // Returns null instead of false before init, because the check runs only inside the
        // holder.
        return mApiImpl?.run {
            context.isAccessServiceEnabled()
        }
    }

    @Keep
    fun setLanguageTag(source: String? = null, target: String? = null) {
        mApiImpl?.setLanguage(source, target)
    }

    fun getSourceLanguage(): String? {
        return mApiImpl?.run {
            this@run.sourceLanguage
        }
    }

    fun getTargetLanguage(): String? {
        return mApiImpl?.run {
            this@run.targetLanguage
        }
    }

    /**
     * Dropped silently when the holder or its callback is null, e.g. after destroy.
     */
    internal fun callback(code: Int, message: String?) {
        mApiImpl?.apply {
            callback?.callback(code, message)
        }
    }
}
