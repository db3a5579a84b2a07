/*
 * Tests a voice turn in MainActivity, from a tap on the bridge through to the reply. Each step is
 * checked in the ignis scripts the activity runs and in the VoiceHub test socket. listening() is
 * the shared start for both tests: it installs the hub, signs in, taps, and waits for the hub to
 * receive something. So each test begins with the states "idle" then "listening". The @Before step
 * grants the microphone and gives every MediaPlayer clip a 500 ms length, which lets a one-second
 * idle of the main looper finish playback.
 */
package dev.garreren.hub

import android.Manifest
import android.os.Looper
import java.io.File
import java.util.concurrent.TimeUnit
import okio.ByteString.Companion.toByteString
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

class VoiceTest : HubTest() {

    private val hub = VoiceHub()

    @Before
    fun player() {
        grantMicrophone()
        // MediaInfo(500, 0) makes any data source last 500 ms with no preparation delay, so it
        // must stay shorter than the one-second idles below.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
    }

    /**
     * Keeps only the ignis.setState scripts and takes the first single-quoted argument, so
     * "ignis.setState('listening')" becomes "listening".
     */
    private fun states(activity: MainActivity) =
        scripts(activity).filter { it.startsWith("ignis.setState") }.map { it.substringAfter("('").substringBefore("'") }

    private fun listening(): MainActivity {
        useVoiceHub(hub)
        val activity = signIn().get()
        bridge(activity).onTap()
        // The microphone stream must have reached the hub before a test sends anything back over
        // the socket.
        waitFor { hub.received.get() > 0 }
        return activity
    }

    @Test
    fun tapStreamsTheMicrophoneAndPlaysTheReply() {
        val activity = listening()
        assertEquals(listOf("idle", "listening"), states(activity))
        // The first recorded request is skipped, and the next one must be the voice socket upgrade
        // for agent main.
        server.takeRequest()
        assertEquals("/ws/voice?agent=main", server.takeRequest().path)

        val audio = "RIFF-reply".toByteArray()
        // The transcript, reply and audio frames together must move the state through "thinking"
        // to "speaking".
        hub.socket!!.send("""{"type":"transcript","text":"olá"}""")
        hub.socket!!.send("""{"type":"reply","text":"Bom dia, sou o Ignis"}""")
        hub.socket!!.send(audio.toByteString())
        waitFor { states(activity).last() == "speaking" }
        // The transcript reaches the script as a quoted JSON string inside the single quotes,
        // while the reply text does not.
        assertTrue(scripts(activity).contains("ignis.setTranscript('\"olá\"')"))
        assertTrue(scripts(activity).contains("ignis.setReply('Bom dia, sou o Ignis')"))
        // The binary frame's bytes are stored unchanged as reply.wav in the cache directory.
        assertArrayEquals(audio, File(activity.cacheDir, "reply.wav").readBytes())

        // One second outlasts the 500 ms clip, so playback completes, the state returns to "idle"
        // and the hub sees the socket close.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        assertEquals(listOf("idle", "listening", "thinking", "speaking", "idle"), states(activity))
        waitFor { hub.closed }
    }

    @Test
    fun tapAsksForTheMicrophoneAndStopsAndErrorsEndTheTurn() {
        val activity = listening()
        // A second tap while listening ends the turn and closes the socket.
        bridge(activity).onTap()
        waitFor { hub.closed }
        assertEquals("idle", states(activity).last())

        bridge(activity).onTap()
        waitFor { states(activity).last() == "listening" }
        // An error message from the hub ends the turn, and its text is shown as a toast.
        hub.socket!!.send("""{"type":"error","message":"Agente indisponível"}""")
        waitFor { states(activity).last() == "idle" }
        assertEquals("Agente indisponível", ShadowToast.getTextOfLatestToast())

        // With RECORD_AUDIO denied, a tap asks for exactly that permission and leaves the state
        // idle.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        bridge(activity).onTap()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        assertEquals("idle", states(activity).last())

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // With the server shut down the voice connection cannot open; the test waits for a toast
        // different from the earlier error and expects the state to stay idle.
        server.shutdown()
        bridge(activity).onTap()
        waitFor { ShadowToast.getTextOfLatestToast() != "Agente indisponível" }
        assertEquals("idle", states(activity).last())
    }
}
