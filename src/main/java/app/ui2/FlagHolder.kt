/*
 * Holds one app-wide Boolean LiveData, created on first access, starting at false.
 */
package app.ui2

import androidx.lifecycle.MutableLiveData

object FlagHolder {

    private val lazyFlag by lazy { MutableLiveData<Boolean>(false) }

    fun getFlag() = lazyFlag
}
