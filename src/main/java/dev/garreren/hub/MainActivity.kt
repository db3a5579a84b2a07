/*
 * Runs a full-screen voice assistant. Its visible face is a local HTML page in uiView, and a
 * second WebView holds a remote chat page that appears as an overlay on demand. Buttons on the
 * page call native code through the UiBridge object named Android, and native code pushes agent,
 * server and voice state back into the page through jsCall. VoiceService reports state through the
 * VoiceListener methods, and each return to IDLE resumes wake-word detection. An auth overlay
 * covers everything until AuthManager reports local approval, which gates the voice toggle and the
 * wake-word start in onResume.
 */
package dev.garreren.hub

import android.Manifest
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity(), VoiceService.VoiceListener {

    companion object {
        /**
         * Start page of the chat WebView; the host checks in the chat clients compare against this
         * same host, so only pages from it stay in-app and get media permissions.
         */
        private const val JARVIS_URL = "https://assistant.example"
        /**
         * FILE_CHOOSER_REQUEST is matched in onActivityResult. PERMISSION_REQUEST is shared by the
         * startup batch and the microphone request, so a result from either one reruns checkAuth.
         */
        private const val FILE_CHOOSER_REQUEST = 100
        private const val PERMISSION_REQUEST = 101
    }

    private lateinit var chatWebView: WebView
    /**
     * Set when the chat page opens a file chooser and answered and cleared in onActivityResult, so
     * at most one chooser request is pending at a time.
     */
    private var fileUploadCallback: ValueCallback<Array<Uri>>? = null

    private var voiceService: VoiceService? = null
    private lateinit var uiView: WebView
    private lateinit var serverManager: ServerManager
    private lateinit var chatPanel: LinearLayout
    private lateinit var chatBack: TextView
    /**
     * Mirrors chatPanel visibility so onBackPressed can close the overlay before touching web
     * history.
     */
    private var chatVisible = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_main)
        applyImmersive()
        supportActionBar?.hide()
        window.statusBarColor = Color.BLACK
        window.navigationBarColor = Color.BLACK

        // Permission results arrive later through onRequestPermissionsResult, which reruns
        // checkAuth once the auth views exist.
        requestPermissions()
        serverManager = ServerManager(this)

        // Views
        chatPanel = findViewById(R.id.chatPanel)
        chatBack = findViewById(R.id.chatBack)
        chatWebView = findViewById(R.id.webView)
        uiView = findViewById(R.id.uiView)

        uiView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
        }
        uiView.setBackgroundColor(Color.BLACK)
        // Exposes UiBridge as window.Android to the local page; only its JavascriptInterface
        // methods are callable from script.
        uiView.addJavascriptInterface(UiBridge(), "Android")
        uiView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // The page's functions do not exist until it loads, and the calls are guarded with
                // if(window.updateAgent), so earlier pushes do nothing; this call after load is
                // what actually fills the page.
                updateAgentUI()
            }
        }
        uiView.loadUrl("file:///android_asset/ui.html")

        // Voice
        val server = serverManager.getSelectedServer()
        val agent = serverManager.getSelectedAgent()
        // Falls back to a fixed socket URL when no server or agent is selected yet.
        val wsUrl = if (server != null && agent != null) server.voiceUrl(agent.id)
            else "wss://assistant.example/ws/voice"
        voiceService = VoiceService(wsUrl, this).apply {
            tempDir = cacheDir
        }

        // UI state
        updateAgentUI()

        // Chat overlay controls
        chatBack.setOnClickListener { hideChat() }

        // Setup chat WebView (hidden, loaded but not visible)
        setupChatWebView()

        // ── Authentication ──
        authManager = AuthManager(this)
        authOverlay = findViewById(R.id.authOverlay)
        authStatus = findViewById(R.id.authStatus)
        phoneInput = findViewById(R.id.phoneInput)
        authButton = findViewById(R.id.authButton)
        authProgress = findViewById(R.id.authProgress)
        authPendingText = findViewById(R.id.authPendingText)
        // Runs last because checkAuth reaches the auth views through nullable references; before
        // they are bound, it would change nothing on screen.
        checkAuth()
    }

    // ── Authentication ──
    private var authManager: AuthManager? = null
    private var authOverlay: FrameLayout? = null
    private var authStatus: TextView? = null
    private var phoneInput: EditText? = null
    private var authButton: TextView? = null
    private var authProgress: ProgressBar? = null
    private var authPendingText: TextView? = null
    /**
     * Holds only the latest status loop; startPolling cancels the old one before launching
     * another.
     */
    private var pollJob: kotlinx.coroutines.Job? = null

    private fun checkAuth() {
        val am = authManager ?: return
        // Only an approval granted by the server opens the app
        if (am.isLocallyApproved) {
            onAuthApproved()
            return
        }
        // Not approved: the overlay is shown with the spinner and pending text hidden, and the
        // user starts again from the phone form.
        authOverlay?.visibility = View.VISIBLE
        authProgress?.visibility = View.GONE
        authPendingText?.visibility = View.GONE
        showPhoneInput()
    }

    private fun showPhoneInput() {
        authStatus?.text = "Introduza o seu número"
        phoneInput?.visibility = View.VISIBLE
        authButton?.visibility = View.VISIBLE
        authButton?.setOnClickListener {
            val phone = phoneInput?.text?.toString()?.trim() ?: ""
            // The trimmed input needs at least 9 characters of any kind; with 8, for example
            // "12345678", the tap does nothing and the form stays as it is.
            if (phone.length >= 9) {
                authButton?.visibility = View.GONE
                phoneInput?.visibility = View.GONE
                authProgress?.visibility = View.VISIBLE
                authStatus?.text = "A registar..."
                // From here the callback decides the screen: pending starts polling, approved
                // hides the overlay, and an error shows the message and reruns checkAuth after 5
                // s.
                authManager?.register(phone, authCallback)
            }
        }
    }

    /**
     * Waits 3 s, then calls checkStatus every 3 s on Dispatchers.IO. The scope is not tied to the
     * activity, so approval, rejection and onDestroy stop it through pollJob.
     */
    private fun startPolling() {
        pollJob?.cancel()
        val scope = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO)
        pollJob = scope.launch {
            delay(3000)
            while (true) {
                authManager?.checkStatus(authCallback)
                // The loop exits once the approval flag reads true; onApproved also cancels the
                // job from the UI thread.
                if (authManager?.isLocallyApproved == true) break
                delay(3000)
            }
        }
    }

    /**
     * Only removes the overlay. Wake-word detection starts on the next onResume, where the
     * approval flag is read.
     */
    private fun onAuthApproved() {
        pollJob?.cancel()
        authOverlay?.visibility = View.GONE
    }

    /**
     * Each branch hops to the UI thread with runOnUiThread, so AuthManager may invoke these
     * methods from any thread.
     */
    private val authCallback = object : AuthManager.AuthCallback {
        override fun onApproved() {
            runOnUiThread { onAuthApproved() }
        }
        override fun onPending() {
            runOnUiThread {
                authProgress?.visibility = View.VISIBLE
                authPendingText?.visibility = View.VISIBLE
                authStatus?.text = "Solicitação enviada"
                phoneInput?.visibility = View.GONE
                authButton?.visibility = View.GONE
                // Every pending answer, including one produced by the loop's own checkStatus,
                // cancels the running loop and launches a new one that again waits 3 s before its
                // first check.
                startPolling()
            }
        }
        override fun onRejected() {
            runOnUiThread {
                authProgress?.visibility = View.GONE
                authPendingText?.visibility = View.GONE
                authStatus?.text = "❌ Acesso negado"
                // 0xFFEF4444 exceeds Int.MAX_VALUE, so Kotlin types it as a Long, and toInt gives
                // the opaque ARGB colour int that setTextColor expects.
                authStatus?.setTextColor(0xFFEF4444.toInt())
                // Leaves only the rejection text, with no input and no retry on this screen.
                pollJob?.cancel()
            }
        }
        override fun onError(msg: String) {
            runOnUiThread {
                authProgress?.visibility = View.GONE
                authStatus?.text = msg
                // Posted on the view, so after 5000 ms checkAuth runs on the UI thread and shows
                // the phone form again unless approval arrived meanwhile.
                authStatus?.postDelayed({ checkAuth() }, 5000)
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
    }

    // ── UI updates ──

    private fun updateAgentUI() {
        // Both a server and an agent must be selected; otherwise nothing is pushed to the page.
        val server = serverManager.getSelectedServer() ?: return
        val agent = serverManager.getSelectedAgent() ?: return

        // Only active servers are listed, and each carries its agents as objects with id, name,
        // emoji and color.
        val serversJson = JSONArray().apply {
            serverManager.getServers().filter { it.active }.forEach { s ->
                put(JSONObject().apply {
                    put("id", s.id)
                    put("name", s.name)
                    put("agents", JSONArray().apply {
                        s.agents.forEach { a ->
                            put(JSONObject().apply {
                                put("id", a.id); put("name", a.name)
                                put("emoji", a.emoji); put("color", a.color)
                            })
                        }
                    })
                })
            }
        }
        // JSONObject.quote turns each value into a quoted, escaped JS string literal, so name Ana,
        // color #fff and server Home become "Ana",…,"#fff","Home" as call arguments.
        val args = listOf(agent.name, agent.emoji, agent.color, server.name).joinToString(",") { JSONObject.quote(it) }
        jsCall("if(window.updateAgent) updateAgent($args)")
        // JSONArray.toString yields a JSON array, which is also a valid JS array literal, so the
        // page receives it as an object and not as a string.
        jsCall("if(window.updateServers) updateServers($serversJson)")
    }

    private fun switchAgent(serverId: String, agentId: String) {
        // Ends any running voice session before the selection and URL change.
        voiceService?.stop()
        serverManager.selectServer(serverId)
        serverManager.selectAgent(agentId)
        // If the ids do not resolve, it returns after stopping and selecting, leaving wsUrl and
        // the page unchanged.
        val server = serverManager.getSelectedServer() ?: return
        val agent = serverManager.getSelectedAgent() ?: return
        voiceService?.wsUrl = server.voiceUrl(agent.id)
        updateAgentUI()
        Log.i("HUB", "Switched to ${agent.name} (${agent.emoji}) on ${server.name}")
    }

    // ── Voice ──

    private fun toggleVoice() {
        Log.i("HUB", "toggleVoice called, auth=${authManager?.isLocallyApproved}, voice=${voiceService != null}")
        // Taps are ignored until the server has approved this device.
        if (authManager?.isLocallyApproved != true) {
            Log.w("HUB", "Auth not approved, skipping voice")
            return
        }
        val vs = voiceService ?: return
        if (vs.isActive) {
            vs.stop()
        } else {
            // Without microphone permission the tap only asks for it. The result handler reruns
            // checkAuth and does not start listening, so the user taps again.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
                vs.startListening()
            } else {
                ActivityCompat.requestPermissions(
                    this, arrayOf(Manifest.permission.RECORD_AUDIO), PERMISSION_REQUEST
                )
            }
        }
    }

    // ── WakeWord ──

    private fun startWakeWordService() {
        // Starts the foreground service only when it is not running. The detection listener is
        // attached to whatever instance getInstance returns at this moment, and none is attached
        // when it returns null.
        if (!WakeWordService.isRunning()) {
            val intent = Intent(this, WakeWordService::class.java)
            startForegroundService(intent)
        }
        WakeWordService.getInstance()?.setOnWakeWordDetected {
            runOnUiThread {
                val vs = voiceService ?: return@runOnUiThread
                if (!vs.isActive) {
                    // Detection is paused before the voice session starts; onStateChanged resumes
                    // it when the session reports IDLE.
                    pauseWakeWord()
                    vs.startListening()
                }
            }
        }
    }

    private fun pauseWakeWord() {
        WakeWordService.getInstance()?.pauseDetector()
    }

    private fun resumeWakeWord() {
        val svc = WakeWordService.getInstance()
        // With no live instance, resuming falls back to starting the service and attaching the
        // listener.
        if (svc != null) svc.resumeDetector()
        else startWakeWordService()
    }

    // ── JS bridge ──

    private fun jsCall(code: String) {
        // evaluateJavascript must run on the UI thread, so posting here lets VoiceService
        // callbacks call jsCall from any thread.
        runOnUiThread { uiView.evaluateJavascript(code, null) }
    }

    // ── VoiceListener ──

    override fun onStateChanged(state: VoiceService.VoiceState) {
        // CONNECTING maps to the same "idle" string, so the page cannot tell them apart; only a
        // real IDLE resumes the wake word.
        val s = when (state) {
            VoiceService.VoiceState.IDLE -> "idle"
            VoiceService.VoiceState.LISTENING -> "listening"
            VoiceService.VoiceState.THINKING -> "thinking"
            VoiceService.VoiceState.SPEAKING -> "speaking"
            VoiceService.VoiceState.CONNECTING -> "idle"
        }
        jsCall("ignis.setState('$s')")
        if (state == VoiceService.VoiceState.IDLE) {
            resumeWakeWord()
        }
    }

    override fun onTranscript(text: String) {
        // Backslashes are escaped first so the ones added for quotes are not doubled, and newlines
        // become spaces. The text is also wrapped in double quotes, so hi becomes
        // ignis.setTranscript('"hi"').
        jsCall("ignis.setTranscript('\"${text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", " ")}\"')")
    }

    override fun onReply(text: String) {
        // Same escaping as the transcript, without the extra double quotes.
        jsCall("ignis.setReply('${text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", " ")}')")
    }

    override fun onError(error: String) {
        runOnUiThread {
            // Errors only raise a toast; voice state changes arrive separately through
            // onStateChanged.
            Toast.makeText(this, error, Toast.LENGTH_SHORT).show()
        }
    }

    // ── Chat ──

    private fun showChat() {
        chatVisible = true
        chatPanel.visibility = View.VISIBLE
    }

    private fun hideChat() {
        chatVisible = false
        chatPanel.visibility = View.GONE
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupChatWebView() {
        chatWebView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = true
            allowContentAccess = true
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            userAgentString = userAgentString + " JarvisApp/1.0"
        }
        chatWebView.webChromeClient = object : WebChromeClient() {
            // File chooser (for photos/documents)
            override fun onShowFileChooser(
                webView: WebView?,
                callback: ValueCallback<Array<Uri>>?,
                params: FileChooserParams?
            ): Boolean {
                // Any earlier pending request is answered with null, cancelling it, before the new
                // callback replaces it.
                fileUploadCallback?.onReceiveValue(null)
                fileUploadCallback = callback

                val acceptTypes = params?.acceptTypes ?: arrayOf()
                // An empty accept list counts as images, so the camera is offered. A page asking
                // only for application/pdf gets the file picker alone.
                val isImage = acceptTypes.any { it.startsWith("image/") } ||
                        acceptTypes.isEmpty()

                // Build intents: camera (for photos) + file picker
                val takePictureIntent = if (isImage) {
                    Intent(MediaStore.ACTION_IMAGE_CAPTURE).let { intent ->
                        val photoFile = createImageFile()
                        if (photoFile != null) {
                            cameraPhotoUri = FileProvider.getUriForFile(
                                this@MainActivity,
                                "dev.garreren.hub.fileprovider",
                                photoFile
                            )
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraPhotoUri)
                            intent
                        } else null
                    }
                } else null

                val getContentIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "*/*"
                    putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                    if (acceptTypes.isNotEmpty() && acceptTypes[0].isNotEmpty()) {
                        putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes)
                    }
                }

                // The picker is the main choice, and the camera intent, when present, is added as
                // an extra initial option.
                val chooser = Intent.createChooser(getContentIntent, "Enviar ficheiro")
                if (takePictureIntent != null) {
                    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(takePictureIntent))
                }
                startActivityForResult(chooser, FILE_CHOOSER_REQUEST)
                return true
            }

            override fun onPermissionRequest(request: PermissionRequest?) {
                // Camera and microphone requests are granted in full only to pages from the chat
                // host; every other origin is denied.
                if (request?.origin?.host == "assistant.example") request.grant(request.resources)
                else request?.deny()
            }
        }
        chatWebView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request?.url?.toString() ?: return false
                // An exact host compare, so any other host, subdomains included, opens in an
                // external app and returns true to keep it out of the WebView. With no app to open
                // it, the link is dropped.
                if (Uri.parse(url).host != "assistant.example") {
                    try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: ActivityNotFoundException) {}
                    return true
                }
                return false
            }
            // Runs after every page load, so the elements are hidden again after each in-site
            // navigation; missing ids are skipped.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Hide the page's own speak button and orb
                view?.evaluateJavascript(
                    "(function(){" +
                    "var b=document.getElementById('speak-btn');if(b)b.style.display='none';" +
                    "var o=document.getElementById('orb-container');if(o)o.style.display='none';" +
                    "})()", null
                )
            }
        }
        // Loaded at startup while the panel is still hidden, so the chat is ready when openChat
        // shows it.
        chatWebView.loadUrl(JARVIS_URL)
    }

    // ── Camera ──
    private var cameraPhotoUri: Uri? = null

    /**
     * Only builds a path, with names like JARVIS_ followed by yyyyMMdd_HHmmss; the camera app
     * creates the file through the URI. Two captures within one second get the same name.
     */
    private fun createImageFile(): File? {
        return try {
            val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            File(cacheDir, "JARVIS_${timestamp}.jpg")
        } catch (e: Exception) { null }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == FILE_CHOOSER_REQUEST) {
            val results = if (resultCode == RESULT_OK) {
                val uris = mutableListOf<Uri>()
                // Picker results come as data for one item or clipData for several. With neither
                // present, the result is treated as a camera capture.
                if (data?.data != null || data?.clipData != null) {
                    data.data?.let { uris.add(it) }
                    data.clipData?.let { cd ->
                        for (i in 0 until cd.itemCount) uris.add(cd.getItemAt(i).uri)
                    }
                } else {
                    // Camera photo
                    cameraPhotoUri?.let { uris.add(it) }
                }
                uris.toTypedArray()
            } else null
            // A cancelled chooser answers null. The callback is cleared either way so the next
            // chooser starts fresh.
            fileUploadCallback?.onReceiveValue(results)
            fileUploadCallback = null
        }
    }

    // ── System ──

    private fun requestPermissions() {
        // Collects only missing permissions and asks for them in one batch. The media and
        // notification permissions exist only from Android 13, hence the SDK checks.
        val needed = mutableListOf<String>()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
            needed.add(Manifest.permission.RECORD_AUDIO)
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED) {
            needed.add(Manifest.permission.CAMERA)
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS)
            != PackageManager.PERMISSION_GRANTED) {
            needed.add(Manifest.permission.READ_PHONE_NUMBERS)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES)
            != PackageManager.PERMISSION_GRANTED) {
            needed.add(Manifest.permission.READ_MEDIA_IMAGES)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
            needed.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        if (needed.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, needed.toTypedArray(), PERMISSION_REQUEST)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_REQUEST) {
            // Runs for any outcome of either request using this code, granted or not.
            checkAuth()
        }
    }

    @Deprecated("Use onBackPressedDispatcher")
    override fun onBackPressed() {
        // Back first closes the overlay, then walks the chat history, and only then leaves the
        // activity.
        if (chatVisible) { hideChat(); return }
        if (chatWebView.canGoBack()) {
            chatWebView.goBack()
        } else {
            @Suppress("DEPRECATION")
            super.onBackPressed()
        }
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Reapplied on every resume so the system bars stay hidden after returning from another
        // screen such as settings.
        applyImmersive()
        updateAgentUI()
        // Picks up any selection change made while paused, so the next voice session uses the
        // current agent's URL.
        val server = serverManager.getSelectedServer()
        val agent = serverManager.getSelectedAgent()
        if (server != null && agent != null) {
            voiceService?.wsUrl = server.voiceUrl(agent.id)
        }
        // Wake-word detection runs only for approved devices and is not resumed while a voice
        // session is active.
        if (authManager?.isLocallyApproved == true) {
            startWakeWordService()
            if (voiceService?.isActive != true) {
                resumeWakeWord()
            }
        }
    }

    private fun applyImmersive() {
        supportActionBar?.hide()
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        )
    }

    override fun onDestroy() {
        voiceService?.destroy()
        pollJob?.cancel()
        // Replaces the listener with an empty one so a detection no longer reaches this activity;
        // the service itself is not stopped here.
        WakeWordService.getInstance()?.setOnWakeWordDetected {}
        super.onDestroy()
    }

    // ── JS Bridge ──

    inner class UiBridge {
        @JavascriptInterface
        fun openChat() { runOnUiThread { showChat() } }

        @JavascriptInterface
        fun openSettings() {
            runOnUiThread {
                startActivity(Intent(this@MainActivity, SettingsActivity::class.java))
            }
        }

        @JavascriptInterface
        fun onTap() {
            runOnUiThread { toggleVoice() }
        }

        @JavascriptInterface
        fun switchAgent(serverId: String, agentId: String) {
            runOnUiThread { this@MainActivity.switchAgent(serverId, agentId) }
        }

        @JavascriptInterface
        fun getServers(): String {
            return JSONArray().apply {
                serverManager.getServers().filter { it.active }.forEach { s ->
                    put(JSONObject().apply {
                        put("id", s.id)
                        put("name", s.name)
                        put("agents", JSONArray().apply {
                            s.agents.forEach { a ->
                                put(JSONObject().apply {
                                    put("id", a.id); put("name", a.name)
                                    put("emoji", a.emoji); put("color", a.color)
                                })
                            }
                        })
                    })
                }
            }.toString()
        }
    }
}
