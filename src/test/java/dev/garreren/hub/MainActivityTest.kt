/*
 * Checks MainActivity's screens and WebView wiring: the first launch loads the local UI page and
 * the chat site, shows the sign-in overlay and asks for permissions the manifest declares;
 * switching agents through the page bridge updates the saved selection, the voice URL and the
 * page; and the chat panel opens and closes, keeps only the chat site inside, gives camera and
 * microphone only to it, and returns chosen files. The expected agent and server names come from
 * ServerManager's default list.
 */
package dev.garreren.hub

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MainActivityTest : HubTest() {

    @Test
    fun launchShowsPagesAndSignInAndAsksPermissions() {
        val activity = launch().get()
        val uiView = activity.findViewById<WebView>(R.id.uiView)
        assertEquals("file:///android_asset/ui.html", shadowOf(uiView).lastLoadedUrl)
        // The chat WebView already loads the default chat address while its panel stays hidden.
        assertEquals("https://assistant.example", shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.chatPanel).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.authOverlay).visibility)
        assertEquals("Introduza o seu número", activity.findViewById<TextView>(R.id.authStatus).text.toString())

        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        assertTrue(asked.containsAll(listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
            Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.POST_NOTIFICATIONS)))
        val declared = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
            .requestedPermissions!!.toList()
        // Every permission asked at run time must also be in the manifest, or the platform refuses
        // it without a dialog.
        assertTrue(declared.containsAll(asked))

        // A page that finishes loading learns the agent
        val sent = scripts(activity).size
        shadowOf(uiView).webViewClient.onPageFinished(uiView, "file:///android_asset/ui.html")
        // Guarded by window.updateAgent so a page without that function ignores it; the arguments
        // are agent name, emoji, color and server name.
        assertEquals("""if(window.updateAgent) updateAgent("Ignis","🔥","#00d4ff","VPS Prod")""", scripts(activity)[sent])
    }

    @Test
    fun agentSwitchIsSavedAndFollowedByVoiceAndPage() {
        val activity = launch().get()
        bridge(activity).switchAgent("vps-prod", "dev")
        // Bridge calls finish on the main looper, so it is idled before checking.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("dev", ServerManager(app).getSelectedAgent()!!.id)
        // voiceService is private, so reflection reads it to see the URL rebuilt for the new
        // agent.
        val voice = MainActivity::class.java.getDeclaredField("voiceService").apply { isAccessible = true }
        // The default hub has no token, so the URL ends at the agent parameter.
        assertEquals("wss://voice-hub.example/ws/voice?agent=dev", (voice.get(activity) as VoiceService).wsUrl)
        assertTrue(scripts(activity).contains("""if(window.updateAgent) updateAgent("Forja","⚒️","#ff6b2b","VPS Prod")"""))

        // A quote in a name stays inside its string
        ServerManager(app).addServer(ServerEntry("casa", "Casa d'Ana", "ws://casa.example/ws/voice", "", "",
            listOf(AgentInfo("main", "Ignis", "🔥", "#00d4ff", ""))))
        bridge(activity).switchAgent("casa", "main")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(scripts(activity).contains("""if(window.updateAgent) updateAgent("Ignis","🔥","#00d4ff","Casa d'Ana")"""))
    }

    @Test
    fun chatPanelOpensLinksOutsideAndUploadsChosenFiles() {
        val activity = launch().get()
        val panel = activity.findViewById<View>(R.id.chatPanel)
        bridge(activity).openChat()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, panel.visibility)
        // The panel's back button and the system back both hide it.
        activity.findViewById<View>(R.id.chatBack).performClick()
        assertEquals(View.GONE, panel.visibility)
        bridge(activity).openChat()
        shadowOf(Looper.getMainLooper()).idle()
        activity.onBackPressed()
        assertEquals(View.GONE, panel.visibility)

        val chat = activity.findViewById<WebView>(R.id.webView)
        fun link(url: String) = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // Links on the chat host stay in the WebView (false); any other host returns true and goes
        // to an outside activity with the link as data.
        assertFalse(shadowOf(chat).webViewClient.shouldOverrideUrlLoading(chat, link("https://assistant.example/c/1")))
        assertTrue(shadowOf(chat).webViewClient.shouldOverrideUrlLoading(chat, link("https://other.example/")))
        assertEquals("https://other.example/", shadowOf(activity).nextStartedActivity.dataString)
        // The chat host inside the query does not count; only the link's own host is compared.
        assertTrue(shadowOf(chat).webViewClient.shouldOverrideUrlLoading(chat, link("https://other.example/?ref=assistant.example")))

        // Only the chat site gets the camera and microphone
        val answers = mutableListOf<String>()
        // Each fake request records whether the activity granted or denied it, keyed by origin.
        fun media(origin: String) = object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(origin)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<out String>?) { answers.add("grant $origin") }
            override fun deny() { answers.add("deny $origin") }
        }
        shadowOf(chat).webChromeClient.onPermissionRequest(media("https://assistant.example"))
        shadowOf(chat).webChromeClient.onPermissionRequest(media("https://other.example"))
        assertEquals(listOf("grant https://assistant.example", "deny https://other.example"), answers)

        val images = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        val chosen = mutableListOf<Array<Uri>?>()
        shadowOf(chat).webChromeClient.onShowFileChooser(chat, { chosen.add(it) }, images)
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        @Suppress("DEPRECATION")
        val camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!![0] as Intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        @Suppress("DEPRECATION")
        val photo = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The photo target is a content URI of the app's FileProvider, so the camera app can write
        // to it.
        assertEquals("content://dev.garreren.hub.fileprovider", "${photo.scheme}://${photo.authority}")

        val picked = Intent().apply {
            // Two picks come back as ClipData items rather than a single data URI, as with
            // multiple selection.
            clipData = ClipData.newRawUri("", Uri.parse("content://docs/1")).apply { addItem(ClipData.Item(Uri.parse("content://docs/2"))) }
        }
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, picked)
        // A second chooser is opened and then cancelled.
        shadowOf(chat).webChromeClient.onShowFileChooser(chat, { chosen.add(it) }, images)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        // Each chooser callback is answered once: the first with both URIs, the cancelled one with
        // null.
        assertEquals(listOf("content://docs/1", "content://docs/2"), chosen[0]!!.map { it.toString() })
        assertNull(chosen[1])
    }
}
