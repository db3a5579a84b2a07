/*
 * Shared Robolectric base: one MockWebServer plays both the auth server and the voice hub, told
 * apart by path, and launch points the app's auth prefs at it before building MainActivity.
 * Helpers sign in, register a server whose voice URL reaches a VoiceHub listener, fake a silent
 * microphone, poll the main looper for a condition, and reach the scripts and JavaScript bridge of
 * the ui WebView. RecordingWebView is installed as the WebView shadow so every evaluated script
 * can be read back.
 */
package dev.garreren.hub

import android.Manifest
import android.app.Application
import android.content.Context
import android.os.Looper
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.EditText
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import org.junit.After
import org.junit.Assert.fail
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowWebView

/** Keeps every script that the app sends to a WebView, in order. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        // Recorded before the normal shadow handles it, so the list keeps call order.
        scripts.add(script)
        super.evaluateJavascript(script, callback)
    }
}

/** The voice hub's side of the socket: counts the microphone bytes and lets the test answer. */
class VoiceHub : WebSocketListener() {
    /**
     * Bytes of all binary frames from the app, i.e. microphone audio; atomic because OkHttp's
     * reader thread adds to it.
     */
    val received = AtomicInteger()
    /**
     * Volatile: written on OkHttp's threads and read by the test thread.
     */
    @Volatile var socket: WebSocket? = null
    @Volatile var closed = false

    override fun onOpen(webSocket: WebSocket, response: Response) { socket = webSocket }
    override fun onMessage(webSocket: WebSocket, bytes: ByteString) { received.addAndGet(bytes.size) }
    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        closed = true
        // Answering the close completes the closing handshake the app began.
        webSocket.close(code, null)
    }
}

/** A local peer stands for the auth server and the voice hub. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
abstract class HubTest {
    val app: Application = RuntimeEnvironment.getApplication()
    val server = MockWebServer()
    /** Bodies of the auth server's next answers, in order. */
    val authAnswers = LinkedBlockingQueue<String>()
    var voiceHub: VoiceHub? = null

    init {
        server.dispatcher = object : Dispatcher() {
            // Paths under /ws/voice are upgraded to the current voiceHub, which must be set first;
            // any other request takes the next queued auth body, or an empty body when none is
            // queued, which AuthManager reports as an invalid reply.
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.path!!.startsWith("/ws/voice")) MockResponse().withWebSocketUpgrade(voiceHub!!)
                else MockResponse().setBody(authAnswers.poll() ?: "")
        }
    }

    @After
    fun stopServer() {
        server.shutdown()
    }

    fun launch(): ActivityController<MainActivity> {
        // Written before the activity starts so AuthManager reads the local address; the trailing
        // slash is cut because request paths are appended with their own leading slash.
        app.getSharedPreferences("garreren_auth", Context.MODE_PRIVATE).edit()
            .putString("auth_url", server.url("/").toString().trimEnd('/')).apply()
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** Launches and signs in through the auth server's approval. */
    fun signIn(): ActivityController<MainActivity> {
        // The register call itself is answered approved, so no poll is needed before the overlay
        // hides.
        authAnswers.add("""{"status":"approved"}""")
        val controller = launch()
        val activity = controller.get()
        activity.findViewById<EditText>(R.id.phoneInput).setText("912345678")
        activity.findViewById<View>(R.id.authButton).performClick()
        waitFor { activity.findViewById<View>(R.id.authOverlay).visibility == View.GONE }
        return controller
    }

    /** Selects a server whose voice hub is [hub]'s side of the socket. */
    fun useVoiceHub(hub: VoiceHub) {
        voiceHub = hub
        ServerManager(app).apply {
            // Host and port are those of the same MockWebServer, so the dispatcher routes the
            // upgrade to hub.
            addServer(ServerEntry("local", "Local", "ws://${server.hostName}:${server.port}/ws/voice", "", "",
                listOf(AgentInfo("main", "Ignis", "🔥", "#00d4ff", ""))))
            selectServer("local")
        }
    }

    /** Grants RECORD_AUDIO; the microphone then gives a buffer of silence every 20 ms. */
    fun grantMicrophone() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                    // The sleep paces reads at about one buffer per 20 ms; returning size reports
                    // a full buffer of the zero bytes already there.
                    Thread.sleep(20)
                    return size
                }
            }
        }
    }

    fun waitFor(condition: () -> Boolean) {
        // Up to 400 rounds of 25 ms, about ten seconds; each round first runs pending main-looper
        // tasks so callbacks posted from other threads are delivered.
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(25)
        }
        fail("condition not met in time")
    }

    /**
     * The cast holds only because RecordingWebView is the configured shadow.
     */
    fun scripts(activity: MainActivity): List<String> =
        (shadowOf(activity.findViewById<WebView>(R.id.uiView)) as RecordingWebView).scripts

    /**
     * The object registered as the page's Android interface, so its methods are called as the page
     * would call them.
     */
    fun bridge(activity: MainActivity): MainActivity.UiBridge =
        shadowOf(activity.findViewById<WebView>(R.id.uiView)).getJavascriptInterface("Android") as MainActivity.UiBridge
}
