/*
 * Runs WakeWordDetector inside a foreground service with a low-importance ongoing notification,
 * and exposes the running instance through the companion so other code can set the detection
 * callback and pause or resume the detector. instance is set in onCreate and cleared in onDestroy,
 * so isRunning reports whether the service is alive in this process.
 */
package dev.garreren.hub

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder

/** Foreground service that keeps [WakeWordDetector] listening while the app is signed in. */
class WakeWordService : Service() {

    companion object {
        private const val CHANNEL_ID = "wake_word"
        private const val NOTIFICATION_ID = 1
        private var instance: WakeWordService? = null

        fun isRunning(): Boolean = instance != null
        fun getInstance(): WakeWordService? = instance
    }

    private lateinit var detector: WakeWordDetector
    /**
     * Null until setOnWakeWordDetected is called; detections before then are dropped by the safe
     * call.
     */
    private var onWakeWordDetected: (() -> Unit)? = null

    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Palavra de ativação", NotificationManager.IMPORTANCE_LOW)
        )
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("A ouvir a palavra de ativação")
            .setSmallIcon(R.drawable.ic_mic)
            .setOngoing(true)
            .build()
        // Declared as a microphone foreground service before the detector starts, as the platform
        // requires for mic use from a service.
        startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        instance = this
        // The lambda reads the field on each detection, so a callback set later is still used.
        detector = WakeWordDetector(this) { onWakeWordDetected?.invoke() }
        detector.start()
    }

    override fun onDestroy() {
        detector.stop()
        instance = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    fun setOnWakeWordDetected(callback: () -> Unit) {
        onWakeWordDetected = callback
    }

    fun pauseDetector() = detector.pause()

    fun resumeDetector() = detector.resume()
}
