/*
 * Loads the nodes from the activity's intent into the activity-scoped view model and hands it to
 * TranslationOverlay, with finish as the close action.
 */
package com.cylerex.media.projection.ui

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.core.content.IntentCompat
import androidx.lifecycle.ViewModelProvider
import app.ui.TranslatedNode
import app.ui.TranslationOverlay
import app.ui.TranslationViewModel

/**
 * Draws the translated nodes the activity was started with; a tap anywhere closes it.
 */
@Composable
fun TranslatedNodesContent(activity: ComponentActivity) {
    // remember limits the intent read to the first composition, so a recomposition does not reset
    // nodes.
    val viewModel = remember {
        ViewModelProvider(activity)[TranslationViewModel::class.java].apply {
            nodes.value = IntentCompat.getParcelableArrayListExtra(activity.intent, "nodes", TranslatedNode::class.java)
        }
    }
    TranslationOverlay(viewModel, activity::finish)
}
