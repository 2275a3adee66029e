/*
 * Covers the screen-capture path under Robolectric: granting capture permission from the
 * permission screen, and a snapshot that turns a drawn frame into recognised text. The permission
 * test taps the screen and answers the pending activity request with a token intent. It then
 * checks that the projection service is started with that token. The snapshot test feeds the
 * service a BitmapImage built from a rendered bitmap and steps the main looper one task at a time
 * to watch the bubble hide and reappear. It ends with package-change broadcasts that keep or clear
 * the detected text.
 */
package com.cylerex.media.projection

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PixelFormat
import android.media.Image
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
import org.robolectric.annotation.GraphicsMode
import java.nio.ByteBuffer
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class ScreenCaptureTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun grantedPermissionStartsTheProjectionService() {
        val activity = Robolectric.buildActivity(ProjectionPermissionActivity::class.java).setup().get()
        val decor = activity.window.decorView
        // A tap at the window's centre, down then up 50 ms later, which the test expects to make
        // the screen request capture permission.
        decor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, decor.width / 2f, decor.height / 2f, 0))
        decor.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, decor.width / 2f, decor.height / 2f, 0))
        waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val request = shadowOf(activity).nextStartedActivityForResult

        val token = Intent("projection-token")
        // Answers the request with RESULT_OK and a token intent; the started service must carry
        // that intent under the 'data' extra, and the screen must finish.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, token)
        val started = shadowOf(app).nextStartedService
        assertEquals(MediaProjectionService::class.java.name, started.component?.className)
        assertEquals("action_start_media_projection", started.action)
        assertEquals("projection-token", started.getParcelableExtra("data", Intent::class.java)?.action)
        assertTrue(activity.isFinishing)
    }

    /** A captured RGBA frame over a bitmap's pixels: Robolectric's ImageReader keeps nothing drawn. */
    private class BitmapImage(private val bitmap: Bitmap) : Image() {
        /**
         * The bitmap's pixels are copied once and rewound to position 0 so that readers start at
         * the first pixel; an ARGB_8888 bitmap keeps its bytes in RGBA order, which matches
         * getFormat.
         */
        private val pixels = ByteBuffer.allocate(bitmap.byteCount).also(bitmap::copyPixelsToBuffer).rewind() as ByteBuffer
        override fun getFormat() = PixelFormat.RGBA_8888
        override fun getWidth() = bitmap.width
        override fun getHeight() = bitmap.height
        override fun getTimestamp() = 0L
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun close() = Unit
        override fun getPlanes(): Array<Plane> = arrayOf(object : Plane() {
            // Bytes per row of the bitmap, for example 400 pixels times 4 bytes, or 1600, for the
            // test frame; each pixel takes 4 bytes.
            override fun getRowStride() = bitmap.rowBytes
            override fun getPixelStride() = 4
            override fun getBuffer() = pixels
        })
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun snapshotHidesTheBubbleWhileTextIsRecognisedAndAForeignPackageStopsTheProjection() {
        val service = Robolectric.setupService(MediaProjectionService::class.java)
        // The native graphics mode set on this test makes drawText render real pixels into the
        // frame, so recognition has text to find.
        val frame = Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888)
        Canvas(frame).apply { drawColor(Color.WHITE) }
            .drawText("HELLO WORLD", 20f, 70f, Paint().apply { color = Color.BLACK; textSize = 48f })
        // The capture request hides the bubble at once, and the bubble is shown again once the
        // looper runs.
        service.onStartCommand(Intent("action_capture_snapshot"), 0, 1)
        assertEquals(View.INVISIBLE, FloatingOverlay.mContainer.visibility)
        waitFor { FloatingOverlay.mContainer.visibility == View.VISIBLE }
        // Recognition runs off the main thread and is joined, so detectedText is set before the
        // check; the two main-looper tasks checked below stay pending until they are run one by
        // one: first the bubble hides, then it shows again.
        thread { service.processImage(BitmapImage(frame)) }.join()
        assertEquals("HELLO WORLD", service.detectedText?.text)
        shadowOf(Looper.getMainLooper()).runOneTask()
        assertEquals(View.INVISIBLE, FloatingOverlay.mContainer.visibility)
        shadowOf(Looper.getMainLooper()).runOneTask()
        assertEquals(View.VISIBLE, FloatingOverlay.mContainer.visibility)

        fun packageChanged(name: String) = LocalBroadcastManager.getInstance(app).sendBroadcastSync(
            Intent(AccessService.BROADCAST_ACTION_PACKAGE_CHANGED).putExtra(AccessService.EXTRA_PACKAGE_NAME, name))
        // With the host package subscribed, switching to it keeps the detected text; switching to
        // another package clears it and stops the service's foreground state.
        FloatingOverlay.mSubscribersLazy.value.add("com.example.host")
        packageChanged("com.example.host")
        assertNotNull(service.detectedText)
        packageChanged("com.example.other")
        assertNull(service.detectedText)
        assertTrue(shadowOf(service).isForegroundStopped)
    }
}
