/*
 * Runs screen capture as a foreground service. A permission activity's result arrives as a start
 * action, and the service posts startProjection to its own projection thread, which mirrors the
 * screen into a one-buffer ImageReader through a virtual display. A snapshot action hides the
 * overlay on the main thread, takes the latest frame on the projection thread and runs text
 * recognition there. The result is kept in detectedText before the overlay is shown again. Setup
 * and teardown both run on the projection thread, so they happen in the order they are posted, and
 * the companion flag running tells whether a projection has been set up.
 */
package com.cylerex.media.projection

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.util.DisplayMetrics
import android.view.WindowManager
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.floating.FloatingOverlay
import com.cylerex.media.projection.ui.ProjectionPermissionActivity
import com.google.mlkit.vision.text.Text
import overlay.hideOverlay
import overlay.showOverlay
import recognition.TextRecognizer

class MediaProjectionService : Service() {

    /**
     * Returned from onBind; service exposes this instance itself, so a bound client calls its
     * methods directly.
     */
    inner class ServiceBinder(
        intent: Intent
    ) : android.os.Binder() {
        val service = this@MediaProjectionService
    }

    private val projectionManagerLazy = lazy {
        getSystemService(
            MEDIA_PROJECTION_SERVICE
        ) as MediaProjectionManager
    }

    /**
     * The thread is started lazily on first use. onDestroy reaches it through stopProjection, so
     * it is created then even if no projection ever ran, and quitSafely ends it.
     */
    private val handlerLazy = lazy {
        Handler(HandlerThread("projection").apply { start() }.looper)
    }

    val mainHandlerLazy = lazy {
        Handler(Looper.getMainLooper())
    }

    companion object {
        /**
         * Set true only at the end of a startProjection that received permission data, and back to
         * false on the projection thread after teardown.
         */
        var running = false
            private set

        /** Asks for screen capture; the permission screen's result starts the projection. */
        fun startActionStart(context: Context) {
            context.startActivity(Intent(context, ProjectionPermissionActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }

        /**
         * Stopping the service leads to onDestroy once no client is bound, which tears down the
         * projection and the thread.
         */
        fun startActionStop(context: Context) {
            context.stopService(Intent(context, MediaProjectionService::class.java))
        }
    }

    fun getHandler() = handlerLazy.value

    private var virtualDisplay: VirtualDisplay? = null
    private var imageReader: ImageReader? = null
    private var mediaProjection: MediaProjection? = null

    /**
     * Result of the latest recognition; cleared by stopProjection and by the detect-text-stop
     * action.
     */
    var detectedText: Text? = null
        private set

    private val packageChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "com.cylerex.overlay.service#BROADCAST_ACTION_PACKAGE_CHANGED" -> {
                    val packageName = intent.getStringExtra("extra_package_name")
                    // Any package-change broadcast naming a package outside the overlay's
                    // subscribers ends capture, including one whose extra is missing, since the
                    // null name is then checked against the set.
                    if (packageName !in FloatingOverlay.mSubscribersLazy.value) {
                        stopForeground(true)
                        stopProjection()
                    }
                }
            }
        }
    }

    private fun stopProjection() {
        // Teardown runs on the projection thread so it is serialized after any pending
        // startProjection or captureSnapshot posted there, and clears the flag after them; the
        // text is cleared at once on the calling thread.
        getHandler().post {
            releaseProjection()
            running = false
        }
        detectedText = null
    }

    private fun ImageReader.onImageAvailable() {

    }

    /**
     * The overlay is hidden on the main thread before recognition and shown again after; a
     * snapshot has hidden it already before its frame was taken.
     */
    fun processImage(image: Image) {
        mainHandlerLazy.value.post {
            onCaptureStart()
        }
        detectedText = TextRecognizer.recognize(this, image)
        mainHandlerLazy.value.post {
            onCaptureEnd()
        }
    }

    override fun onBind(intent: Intent): IBinder {
        return ServiceBinder(intent)
    }

    override fun onCreate() {
        super.onCreate()
        // Registered for the service's whole life and unregistered in onDestroy; only broadcasts
        // sent through LocalBroadcastManager in this process reach it.
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(
                packageChangeReceiver,
                IntentFilter("com.cylerex.overlay.service#BROADCAST_ACTION_PACKAGE_CHANGED")
            )
    }

    private val imageListener = ImageReader.OnImageAvailableListener {
        it.onImageAvailable()
    }


    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "action_start_media_projection" -> {
                val notification = NotificationCompat.Builder(
                    applicationContext, "media_projection_channel_id"
                ).setPriority(
                    NotificationCompat.PRIORITY_MIN
                ).setBadgeIconType(NotificationCompat.BADGE_ICON_NONE).setNumber(0).build()
                val notificationChannel = NotificationChannelCompat.Builder(
                    "media_projection_channel_id", NotificationManagerCompat.IMPORTANCE_NONE
                ).setName("media_projection_channel_name")
                    .setDescription("media projection")
                    .setShowBadge(false)
                    .setLightsEnabled(false)
                    .setVibrationEnabled(false)
                    .build()
                val notificationManager = NotificationManagerCompat.from(applicationContext)
                // The channel is created before startForeground posts the notification under it;
                // notification id 100 is the one onDestroy cancels.
                notificationManager.createNotificationChannel(notificationChannel)
                startForeground(100, notification)
                // The intent carries the permission result, so it is handed whole to the
                // projection thread rather than read here.
                getHandler().post {
                    startProjection(intent)
                }
            }

            "action_capture_snapshot" -> {
                // The bubble is hidden before the frame is taken on the projection thread.
                onCaptureStart()
                getHandler().post { captureSnapshot() }
            }

            "action_detect_text_stop" -> {
                // Only forgets the last result; the projection keeps running.
                detectedText = null
            }
        }
        // With START_NOT_STICKY the system does not restart the service after its process is
        // killed unless a new start intent arrives.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        stopProjection()
        // The projection thread ends once the teardown posted above has run.
        getHandler().looper.quitSafely()
        LocalBroadcastManager.getInstance(this)
            .unregisterReceiver(packageChangeReceiver)
        NotificationManagerCompat.from(applicationContext).cancel(100)
        super.onDestroy()
    }

    /**
     * Registered on the projection thread's handler, so onStop runs there when the system ends the
     * projection; releaseProjection unregisters it before calling stop.
     */
    private val projectionCallback = object : MediaProjection.Callback() {
        override fun onStop() {
            super.onStop()
            stopProjection()
        }
    }

    @Suppress("DEPRECATION")
    private fun startProjection(intent: Intent) {
        val resultCode = intent.getIntExtra("result_code", 0)
        val data = intent.getParcelableExtra<Intent>("data")
        // Missing data means nothing is set up and running stays false; the result code defaults
        // to 0.
        data?.let {
            mediaProjection =
                projectionManagerLazy.value.getMediaProjection(resultCode, it)?.also {
                    it.registerCallback(projectionCallback, getHandler())
                }
            val metrics = DisplayMetrics()
            (getSystemService(
                WINDOW_SERVICE
            ) as WindowManager).defaultDisplay.getRealMetrics(metrics)
            val width = metrics.widthPixels
            val height = metrics.heightPixels
            // The reader matches the real full-screen size in pixels; for a 1080 by 2400 screen in
            // RGBA_8888 each frame holds 1080 * 2400 * 4 = 10,368,000 bytes.
            imageReader = ImageReader.newInstance(
                width, height, PixelFormat.RGBA_8888, 1
            )
            // The display renders into the reader's surface at the system density, so each frame
            // lands in imageReader for captureSnapshot to pick up.
            virtualDisplay = mediaProjection?.createVirtualDisplay(
                "record_screen",
                width, /*width*/
                height, /*height*/
                Resources.getSystem().displayMetrics.densityDpi, /*dpi*/
                DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY or /*flags*/
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, /*flags*/
                imageReader?.surface, /*surface*/
                null, /*callback*/
                getHandler()
            )
            imageReader?.apply {
                setOnImageAvailableListener(imageListener, getHandler())
            }
            running = true
        }
    }

    private fun captureSnapshot() {
        // acquireLatestImage returns null when no frame has arrived yet, in which case the
        // snapshot is silently skipped and the bubble shown again.
        val image = imageReader?.acquireLatestImage()
        image?.let {
            // processImage runs recognition synchronously here on the projection thread, then
            // posts the overlay back to the main thread.
            processImage(it)
        } ?: mainHandlerLazy.value.post { onCaptureEnd() }
    }

    private fun releaseProjection() {
        // The display is released before the reader closes, so nothing renders into a closed
        // surface. The callback is unregistered before stop, so stopping does not call onStop and
        // post a second teardown. The fields are nulled so that a repeated call does nothing.
        virtualDisplay?.release()
        mediaProjection?.unregisterCallback(projectionCallback)
        mediaProjection?.stop()
        imageReader?.close()
        virtualDisplay = null
        mediaProjection = null
        imageReader = null
    }

    /**
     * Called only on the main thread, either directly from onStartCommand or through
     * mainHandlerLazy.
     */
    private fun onCaptureStart() {
        hideOverlay(this)
    }

    private fun onCaptureEnd() {
        showOverlay(this)
    }
}
