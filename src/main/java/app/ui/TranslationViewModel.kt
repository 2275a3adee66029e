/*
 * Holds the nodes a translation screen shows, as observable data.
 */
package app.ui

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class TranslationViewModel : ViewModel() {
    val nodes = MutableLiveData<List<TranslatedNode>>()
}
