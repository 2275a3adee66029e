package com.cylerex.media.projection

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.media.ImageReader
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.floating.FloatingOverlay
import com.cylerex.media.projection.ui.ProjectionPermissionActivity
import com.cylerex.overlay.service.AccessService
import com.cylerex.overlay.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class ScreenCaptureTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun grantedPermissionStartsTheProjectionService() {
        val activity = Robolectric.buildActivity(ProjectionPermissionActivity::class.java).setup().get()
        val decor = activity.window.decorView
        decor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, decor.width / 2f, decor.height / 2f, 0))
        decor.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, decor.width / 2f, decor.height / 2f, 0))
        waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val request = shadowOf(activity).nextStartedActivityForResult

        val token = Intent("projection-token")
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, token)
        val started = shadowOf(app).nextStartedService
        assertEquals(MediaProjectionService::class.java.name, started.component?.className)
        assertEquals("action_start_media_projection", started.action)
        assertEquals("projection-token", started.getParcelableExtra("data", Intent::class.java)?.action)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun snapshotHidesTheBubbleWhileTextIsRecognisedAndAForeignPackageStopsTheProjection() {
        val service = Robolectric.setupService(MediaProjectionService::class.java)
        val reader = ImageReader.newInstance(64, 64, PixelFormat.RGBA_8888, 1)
        reader.surface.lockCanvas(null).also { it.drawColor(Color.WHITE) }.let(reader.surface::unlockCanvasAndPost)
        val image = reader.acquireLatestImage()
        thread { service.processImage(image) }.join()
        assertNotNull(service.detectedText)
        shadowOf(Looper.getMainLooper()).runOneTask()
        assertEquals(View.INVISIBLE, FloatingOverlay.mContainer.visibility)
        shadowOf(Looper.getMainLooper()).runOneTask()
        assertEquals(View.VISIBLE, FloatingOverlay.mContainer.visibility)

        fun packageChanged(name: String) = LocalBroadcastManager.getInstance(app).sendBroadcastSync(
            Intent(AccessService.BROADCAST_ACTION_PACKAGE_CHANGED).putExtra(AccessService.EXTRA_PACKAGE_NAME, name))
        FloatingOverlay.mSubscribersLazy.value.add("com.example.host")
        packageChanged("com.example.host")
        assertNotNull(service.detectedText)
        packageChanged("com.example.other")
        assertNull(service.detectedText)
        assertTrue(shadowOf(service).isForegroundStopped)
    }
}
