/*
 * Requests screen-capture consent: invoke gets the MediaProjectionManager from the activity, hands
 * its capture intent to the activity's permissionLauncher, which receives the user's answer, and
 * logs an event once the request is launched.
 */
package app.ui

import android.content.Context
import android.media.projection.MediaProjectionManager
import com.cylerex.media.projection.ui.ProjectionPermissionActivity
import app.floating.logEvent

class ProjectionPermissionAction(
    private val activity: ProjectionPermissionActivity
) : Function0<Unit> {

    override fun invoke() {
        val mediaProjectionManager =
            activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        val captureIntent = mediaProjectionManager.createScreenCaptureIntent()
        activity.permissionLauncher.launch(captureIntent)
        activity.logEvent("Permission_projection_ok")
    }

}
