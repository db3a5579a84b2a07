/*
 * Tests SettingsActivity and ServerManager together: the list starts with the two default servers,
 * adding and removing rows changes what MainActivity sends its page after resuming, and a blank
 * name is refused with a toast. The other tests pin ServerManager's fallbacks: when stored lists
 * give the defaults instead, and how a selection that no longer exists resolves to a server and
 * agent.
 */
package dev.garreren.hub

import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class SettingsTest : HubTest() {

    /**
     * Each child of serverList is one row built by showServers: text first, remove button second.
     */
    private fun SettingsActivity.rows(): List<LinearLayout> {
        val list = findViewById<LinearLayout>(R.id.serverList)
        return (0 until list.childCount).map { list.getChildAt(it) as LinearLayout }
    }

    /**
     * The first text line of a row is the server name.
     */
    private fun SettingsActivity.names() = rows().map { (it.getChildAt(0) as TextView).text.lines().first() }

    private fun SettingsActivity.add(name: String, wsUrl: String, agents: String) {
        findViewById<View>(R.id.addServerBtn).performClick()
        // The dialog opened by the add button is the latest one shown.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.serverName)!!.setText(name)
        dialog.findViewById<EditText>(R.id.serverWsUrl)!!.setText(wsUrl)
        dialog.findViewById<EditText>(R.id.serverAgents)!!.setText(agents)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idles the main looper so work posted by the button, such as the dialog's dismissal, has
        // run.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun settingsListAddAndRemoveReachTheMainScreen() {
        val main = launch()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertEquals(listOf("VPS Prod", "i9 WSL (Tailscale)"), settings.names())

        // Agents are split on commas and trimmed, so "main, dev" gives two agents with the default
        // emoji.
        settings.add("Casa", "ws://127.0.0.1:8787/ws/voice", "main, dev")
        assertEquals("Casa\nws://127.0.0.1:8787/ws/voice\n🤖 main, 🤖 dev", (settings.rows()[2].getChildAt(0) as TextView).text)
        // Removes the second default server, so the new one moves up to second.
        settings.rows()[1].getChildAt(1).performClick()
        assertEquals(listOf("VPS Prod", "Casa"), settings.names())
        // An empty name is refused and no row is added.
        settings.add("", "ws://127.0.0.1:8787/ws/voice", "main")
        assertEquals(listOf("VPS Prod", "Casa"), settings.names())
        assertEquals("Indique o nome e o URL de voz", ShadowToast.getTextOfLatestToast())

        settings.findViewById<View>(R.id.backBtn).performClick()
        assertTrue(settings.isFinishing)
        // Pausing and resuming the main screen makes it send the agent list to its page again, now
        // with the agent added here.
        main.pause().resume()
        assertTrue(scripts(main.get()).last().contains("""{"id":"dev","name":"dev","emoji":"🤖","color":"#00d4ff"}"""))
    }

    @Test
    fun oldOrMalformedListsGiveTheDefaults() {
        val prefs = app.getSharedPreferences("garreren_servers", Context.MODE_PRIVATE)
        val manager = ServerManager(app)
        val home = ServerEntry("home", "Casa", "ws://127.0.0.1:8787/ws/voice", "", "", emptyList())
        // On a fresh store the first save does not stick: the two defaults come back, and only the
        // second save is kept.
        manager.saveServers(listOf(home))
        assertEquals(listOf("vps-prod", "i9-wsl"), manager.getServers().map { it.id })
        manager.saveServers(listOf(home))
        assertEquals(listOf(home), manager.getServers())

        // An entry without the URL fields makes the whole list fall back to the defaults.
        prefs.edit().putString("servers", """[{"id":"x","name":"No URL"}]""").apply()
        assertEquals(listOf("vps-prod", "i9-wsl"), manager.getServers().map { it.id })
    }

    @Test
    fun unknownSelectionFallsBackToTheFirstServerAndAgent() {
        val manager = ServerManager(app)
        // An unknown server id resolves to the first server, and dev is then looked up among that
        // server's agents.
        manager.selectServer("gone")
        manager.selectAgent("dev")
        assertEquals("Forja", manager.getSelectedAgent()!!.name)
        // After a server change the selected agent is resolved within the new server's list.
        manager.selectServer("i9-wsl")
        assertEquals("Ignis i9", manager.getSelectedAgent()!!.name)
        // With no servers stored there is nothing to select, so the result is null rather than a
        // default.
        manager.saveServers(emptyList())
        assertNull(manager.getSelectedServer())
    }
}
