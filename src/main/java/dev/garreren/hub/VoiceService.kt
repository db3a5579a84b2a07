/*
 * A voice turn runs as a small state machine: startListening opens the socket (CONNECTING), onOpen
 * starts the microphone thread (LISTENING), a transcript stops the microphone (THINKING), binary
 * audio is played (SPEAKING), and playback end, stop or any failure return to IDLE. Every socket
 * event is posted to the main thread through onMain, which drops it once socket no longer matches
 * the socket that raised it, so events of a stopped turn cannot reach a newer one. The microphone
 * thread is stopped by clearing recorder, not by a call into it.
 */
package dev.garreren.hub

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import java.io.File
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

/**
 * One voice turn at a time: the microphone (16 kHz mono PCM 16-bit) is streamed to the hub over a
 * WebSocket; the hub answers with the transcript, the reply text and the reply audio, which is
 * played from [tempDir]. The listener is called on the main thread.
 */
class VoiceService(var wsUrl: String, private val listener: VoiceListener) {

    interface VoiceListener {
        fun onStateChanged(state: VoiceState)
        fun onTranscript(text: String)
        fun onReply(text: String)
        fun onError(error: String)
    }

    enum class VoiceState { IDLE, CONNECTING, LISTENING, THINKING, SPEAKING }

    companion object {
        private const val SAMPLE_RATE = 16000
    }

    lateinit var tempDir: File
    private val client = OkHttpClient()
    private val main = Handler(Looper.getMainLooper())
    private var state = VoiceState.IDLE
    private var socket: WebSocket? = null
    /**
     * Volatile because the mic thread polls it; setting it to null or to another recorder ends
     * that thread's loop.
     */
    @Volatile private var recorder: AudioRecord? = null
    private var player: MediaPlayer? = null

    val isActive: Boolean
        get() = state != VoiceState.IDLE

    fun startListening() {
        // A turn in any state but IDLE is not restarted.
        if (isActive) return
        setState(VoiceState.CONNECTING)
        socket = client.newWebSocket(Request.Builder().url(wsUrl).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                onMain(webSocket) { record(webSocket) }
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                onMain(webSocket) { handleMessage(JSONObject(text)) }
            }
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                onMain(webSocket) { play(bytes) }
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                onMain(webSocket) { fail(t.message ?: "Sem ligação ao servidor de voz") }
            }
        })
    }

    fun stop() {
        // Clearing recorder lets the mic thread leave its loop and stop and release the
        // AudioRecord on its own thread.
        recorder = null
        // Code 1000 is a normal closure; nulling socket afterwards makes onMain drop any event
        // still queued from this socket.
        socket?.close(1000, null)
        socket = null
        player?.release()
        player = null
        setState(VoiceState.IDLE)
    }

    fun destroy() {
        stop()
        client.dispatcher.executorService.shutdown()
    }

    /** Runs [block] on the main thread unless the turn of [webSocket] has ended meanwhile. */
    private fun onMain(webSocket: WebSocket, block: () -> Unit) {
        main.post { if (webSocket == socket) block() }
    }

    @SuppressLint("MissingPermission")
    private fun record(webSocket: WebSocket) {
        // The platform's minimum buffer for 16 kHz mono 16-bit; the same size is used for every
        // read and send.
        val size = AudioRecord.getMinBufferSize(
            SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
        )
        val rec = AudioRecord(
            MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size
        )
        recorder = rec
        rec.startRecording()
        setState(VoiceState.LISTENING)
        thread(name = "voice-mic") {
            val buffer = ByteArray(size)
            // Identity check: a later record call or stop replaces or clears recorder, so only the
            // current recorder's thread keeps sending.
            while (recorder === rec) {
                val n = rec.read(buffer, 0, size)
                // Only the bytes actually read are sent; zero or a negative error code sends
                // nothing and the loop reads again.
                if (n > 0) webSocket.send(buffer.toByteString(0, n))
            }
            rec.stop()
            rec.release()
        }
    }

    private fun handleMessage(msg: JSONObject) {
        // Unknown types are ignored; optString gives an empty string when a key is absent.
        when (msg.optString("type")) {
            "transcript" -> {
                // The hub has what it needs, so the microphone stops; the socket stays open for
                // the reply text and audio.
                recorder = null
                listener.onTranscript(msg.optString("text"))
                setState(VoiceState.THINKING)
            }
            "reply" -> listener.onReply(msg.optString("text"))
            "error" -> fail(msg.optString("message"))
        }
    }

    private fun play(audio: ByteString) {
        // Also stops the microphone if audio arrives before any transcript.
        recorder = null
        try {
            // Each reply overwrites the same file; tempDir must be assigned by then, or the
            // lateinit read throws and the turn ends through the catch.
            val file = File(tempDir, "reply.wav").apply { writeBytes(audio.toByteArray()) }
            player = MediaPlayer().apply {
                setDataSource(file.path)
                // The end of playback closes the socket and returns to IDLE, ending the turn.
                setOnCompletionListener { this@VoiceService.stop() }
                prepare()
                start()
            }
            setState(VoiceState.SPEAKING)
        } catch (e: Exception) {
            fail(e.message ?: "Erro ao reproduzir a resposta")
        }
    }

    private fun fail(error: String) {
        // stop runs first, so the listener sees IDLE before onError.
        stop()
        listener.onError(error)
    }

    private fun setState(newState: VoiceState) {
        // Repeated states are not reported, so stop while already IDLE does not call the listener.
        if (state == newState) return
        state = newState
        listener.onStateChanged(newState)
    }
}
