/*
 * Fills the screen with one centred button whose click is handled by ProjectionPermissionAction
 * for the given activity.
 */
package app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.cylerex.media.projection.ui.ProjectionPermissionActivity
import com.cylerex.overlay.R

/**
 * One button that asks the system for screen capture.
 */
@Composable
fun PermissionContent(activity: ProjectionPermissionActivity) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // The action object is passed as onClick itself, so it must be callable as a () -> Unit.
        Button(onClick = ProjectionPermissionAction(activity)) {
            Text(stringResource(R.string.projection_permission_start))
        }
    }
}
