/*
 * Asks the user for screen-capture permission and passes a granted result to
 * MediaProjectionService as a start intent. onCreate registers the result launcher, shows the
 * permission content and logs that the dialog was shown. Whatever the user answers, handleResult
 * finishes the activity.
 */
package com.cylerex.media.projection.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import app.floating.logEvent
import app.ui.PermissionContent
import com.cylerex.media.projection.MediaProjectionService
import content.showContent

class ProjectionPermissionActivity : ComponentActivity() {

    /**
     * Set in onCreate; reading it earlier throws because it is lateinit.
     */
    internal lateinit var permissionLauncher: ActivityResultLauncher<Intent>

    private fun registerLauncher() {
        permissionLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
                handleResult(this, it)
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registration has to happen before the activity is started, which is why it comes first
        // in onCreate.
        registerLauncher()
        setContent {
            renderContent()
        }
        logEvent("Permission_projection_dialog_show")
    }

    companion object {

        var instanceCount = 0
            private set

        @Composable
        private fun ProjectionPermissionActivity.renderContent() {
            showContent {
                PermissionContent(this)
            }
        }

        @Suppress("DEPRECATION")
        fun handleResult(activity: ProjectionPermissionActivity, activityResult: ActivityResult) {
            println("activityResult==$activityResult")
            val resultCode = activityResult.resultCode
            val data = activityResult.data
            // Only a granted result with data starts the service; its extras use the keys
            // startProjection reads, data and result_code.
            if (resultCode == Activity.RESULT_OK && data != null) {
                val service = Intent(activity, MediaProjectionService::class.java)
                service.action = "action_start_media_projection"
                service.putExtra("data", data)
                service.putExtra("result_code", resultCode)
                service.setPackage(activity.packageName)
                activity.startService(service)
            }
            // Finished on refusal as well, so the permission screen never stays behind.
            activity.finish()
        }
    }
}
