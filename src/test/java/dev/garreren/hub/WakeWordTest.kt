/*
 * Tests the wake-word path. MainActivity asks for WakeWordService when it resumes, and a
 * WakeWordDetector listens through SpeechRecognizer; hearing "ignis" starts the same voice turn as
 * a tap. Robolectric records the start request but does not create the service, so
 * startWithService builds it and then resumes the activity again. The latest
 * ShadowSpeechRecognizer shows what the detector is doing: a new instance after a non-wake result
 * means listening restarted. The same instance during a turn means the detector stayed paused, and
 * a new one after the turn means it resumed.
 */
package dev.garreren.hub

import android.content.ComponentName
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSpeechRecognizer

class WakeWordTest : HubTest() {

    private var service: ServiceController<WakeWordService>? = null

    @After
    fun stopService() {
        service?.destroy()
    }

    /** Signs in and creates the service that MainActivity asks Android for, as Android would. */
    private fun startWithService(): MainActivity {
        grantMicrophone()
        useVoiceHub(VoiceHub())
        val controller = signIn()
        controller.pause().resume()
        // Resuming the signed-in activity must have requested WakeWordService before the test
        // creates it.
        assertEquals(WakeWordService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        service = Robolectric.buildService(WakeWordService::class.java).create()
        controller.pause().resume()
        return controller.get()
    }

    private fun recognizer() = ShadowSpeechRecognizer.getLatestSpeechRecognizer()

    /**
     * Wraps the text as the only entry of the RESULTS_RECOGNITION list, the form a recognizer
     * delivers results in.
     */
    private fun heard(text: String) =
        Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) }

    /** Gives [deliver] to the listening recognizer: a voice turn starts and the detector stays paused. */
    private fun startsATurn(activity: MainActivity, deliver: ShadowSpeechRecognizer.() -> Unit): SpeechRecognizer {
        val listening = recognizer()
        shadowOf(listening).deliver()
        waitFor { scripts(activity).last() == "ignis.setState('listening')" }
        // After a second the latest recognizer must still be the same one, proving no new
        // listening started during the turn.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        assertSame(listening, recognizer())
        return listening
    }

    @Test
    fun wakeWordStartsAVoiceTurnAndTheDetectorResumesAfterIt() {
        val activity = startWithService()
        // The service must run in the foreground with the microphone icon, and the manifest must
        // declare the microphone service type.
        assertEquals(R.drawable.ic_mic, shadowOf(service!!.get()).lastForegroundNotification.smallIcon.resId)
        val declared = app.packageManager.getServiceInfo(ComponentName(app, WakeWordService::class.java), 0)
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, declared.foregroundServiceType)

        val first = recognizer()
        // "bom dia" holds no wake word, so a new recognizer replaces the first one and the server
        // still counts one request, meaning no voice socket opened.
        shadowOf(first).triggerOnResults(heard("bom dia"))
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        assertNotSame(first, recognizer())
        assertEquals(1, server.requestCount)

        val paused = startsATurn(activity) { triggerOnResults(heard("olá Ignis")) }
        // Tapping ends the turn, and after idling a new recognizer exists, so the detector
        // resumed.
        bridge(activity).onTap()
        shadowOf(Looper.getMainLooper()).idle()
        assertNotSame(paused, recognizer())
    }

    @Test
    fun wakeWordInAPartialResultStartsAVoiceTurn() {
        val activity = startWithService()
        startsATurn(activity) { triggerOnPartialResults(heard("ignis")) }
        bridge(activity).onTap()
    }

    @Test
    fun finalResultsAfterAPartialWakeWordDoNotWakeAgain() {
        var woke = 0
        // Uses the detector directly, without the service or activity; woke counts its wake
        // callbacks.
        WakeWordDetector(app) { woke++ }.start()
        shadowOf(recognizer()).triggerOnPartialResults(heard("ignis"))
        // A final result repeating the wake word, after a partial one already woke, must not call
        // back a second time, so woke stays 1.
        shadowOf(recognizer()).triggerOnResults(heard("ignis"))
        assertEquals(1, woke)
    }
}
