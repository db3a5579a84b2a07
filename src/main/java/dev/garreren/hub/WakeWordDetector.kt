/*
 * Listens for a wake word by running the platform speech recognizer in repeated short sessions and
 * checking every partial and final transcript against a word list. start and resume open a session
 * through startListening, which builds a new recognizer and listener each time. When a session
 * ends with an error, or with results that hold no wake word, a restart is posted to the main
 * looper after a short delay. A match calls onWakeWord and posts no restart, so the caller must
 * call resume to listen again. The running and paused flags gate each restart, which lets stop and
 * pause break the loop.
 */
package dev.garreren.hub

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log

/**
 * Wake word "Agnes"/"Ignis" usando SpeechRecognizer nativo do Android.
 * Escuta continuamente e detecta variantes da wake word.
 * Quando detectado, para de escutar e dispara callback.
 */
class WakeWordDetector(
    private val context: Context,
    private val onWakeWord: () -> Unit
) {
    companion object {
        private const val TAG = "WakeWord"
        /**
         * These are matched as substrings of the lowercased transcript, so "Olá Ignis" matches
         * through "ignis", and a word buried inside a longer word also counts.
         */
        private val WAKE_WORDS = listOf("ignis", "agnes", "ignites", "inês", "ines", "ignes", "axiom")
    }
    
    private var recognizer: SpeechRecognizer? = null
    @Volatile private var running = false
    @Volatile private var paused = false  // Pausa sem destruir o detector
    
    fun start() {
        if (running) return
        Log.i(TAG, "=== Starting wake word detector ===")
        Log.i(TAG, "SpeechRecognizer available: ${SpeechRecognizer.isRecognitionAvailable(context)}")
        running = true
        paused = false
        startListening()
    }
    
    fun stop() {
        running = false
        // running is cleared first, so any restart already posted returns at the check in
        // startListening.
        try { recognizer?.stopListening(); recognizer?.destroy() } catch (_: Exception) {}
        recognizer = null
    }
    
    /** Pausa a escuta (não desliga o engine) */
    fun pause() {
        paused = true
        // The recognizer is kept, and results or errors that arrive after this see paused and post
        // no restart.
        try { recognizer?.stopListening() } catch (_: Exception) {}
    }
    
    /** Retoma escuta após pausa */
    fun resume() {
        if (!running) return
        paused = false
        // This builds a new recognizer and listener, which also gives the new session a fresh
        // detected flag.
        startListening()
    }
    
    private fun startListening() {
        // Delayed restarts that are still queued after stop or pause end here.
        if (!running || paused) return
        
        try {
            recognizer?.destroy()
            recognizer = SpeechRecognizer.createSpeechRecognizer(context)
            
            recognizer?.setRecognitionListener(object : RecognitionListener {
                // Set by a wake word in a partial result: the final results of that utterance
                // wake nothing and post no restart.
                private var detected = false

                override fun onReadyForSpeech(params: Bundle?) {
                    Log.i(TAG, "Listening for wake word...")
                }
                override fun onBeginningOfSpeech() {}
                override fun onRmsChanged(rmsdB: Float) {}
                override fun onBufferReceived(buffer: ByteArray?) {}
                override fun onEndOfSpeech() {}
                
                override fun onError(error: Int) {
                    Log.i(TAG, "SpeechRecognizer error: $error")
                    // Restart após erro (delay menor para ERROR_NO_MATCH e ERROR_SPEECH_TIMEOUT)
                    if (running && !paused) {
                        // No match and speech timeout retry after 500 ms; every other error code
                        // waits 2000 ms.
                        val delay = when (error) {
                            SpeechRecognizer.ERROR_NO_MATCH -> 500L
                            SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> 500L
                            else -> 2000L
                        }
                        // SpeechRecognizer is meant to be used from the main thread, so restarts
                        // go through the main looper.
                        Handler(Looper.getMainLooper()).postDelayed({ startListening() }, delay)
                    }
                }
                
                override fun onResults(results: Bundle?) {
                    if (detected) return
                    val matches = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    if (matches != null) {
                        for (text in matches) {
                            val lower = text.lowercase()
                            if (WAKE_WORDS.any { lower.contains(it) }) {
                                Log.i(TAG, "Wake word detected: $text")
                                // A match in the final results returns before the restart below,
                                // just as the partial path does.
                                onWakeWord()
                                return
                            }
                        }
                    }
                    // Restart listening (skip se pausado)
                    if (running && !paused) {
                        Handler(Looper.getMainLooper()).postDelayed({ startListening() }, 300)
                    }
                }
                
                override fun onPartialResults(partialResults: Bundle?) {
                    if (detected) return
                    val matches = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    if (matches != null) {
                        for (text in matches) {
                            val lower = text.lowercase()
                            if (WAKE_WORDS.any { lower.contains(it) }) {
                                Log.i(TAG, "Wake word (partial): $text")
                                detected = true
                                // Stopping ends the session early, and nothing here posts a
                                // restart, so listening stays off until resume.
                                try { recognizer?.stopListening() } catch (_: Exception) {}
                                onWakeWord()
                                return
                            }
                        }
                    }
                }
                
                override fun onEvent(eventType: Int, params: Bundle?) {}
            })
            
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, "pt-PT")
                putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                // Up to three alternative transcripts are checked, and a match in any one of them
                // counts.
                putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3)
                putExtra("android.speech.extras.SPEECH_INPUT_MINIMUM_LENGTH_MILLIS", 1000L)
            }
            
            recognizer?.startListening(intent)
            
        } catch (e: Exception) {
            Log.e(TAG, "SpeechRecognizer error", e)
            // Retry
            if (running && !paused) {
                // A failure to create or start the recognizer retries after 3000 ms, as long as
                // the detector is still running and not paused.
                Handler(Looper.getMainLooper()).postDelayed({ startListening() }, 3000)
            }
        }
    }
}
