/*
 * Keeps the voice servers and their agents as one JSON array string in private shared preferences,
 * together with the chosen server id and agent id. Every read goes through getServers, which
 * returns the built-in defaults when nothing valid is stored. Each write serialises the whole list
 * again, so adding or removing a server reads, changes and rewrites the full list.
 */
package dev.garreren.hub

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

class ServerManager(private val context: Context) {
    
    private val prefs: SharedPreferences = context.getSharedPreferences("garreren_servers", Context.MODE_PRIVATE)
    
    fun getServers(): List<ServerEntry> {
        // Force reset of stored servers when the data version is older than 3
        val version = prefs.getInt("servers_version", 0)
        // This runs once per install, because the version then reads 3 and later calls skip it;
        // with the list removed, the next line returns the defaults.
        if (version < 3) {
            prefs.edit().remove("servers").putInt("servers_version", 3).apply()
        }
        
        val json = prefs.getString("servers", null) ?: return defaultServers()
        return try {
            val arr = JSONArray(json)
            (0 until arr.length()).map { parseServer(arr.getJSONObject(it)) }
        } catch (e: Exception) {
            // One malformed entry, such as one missing id or wsUrl, makes parseServer throw, and
            // the whole stored list gives way to the defaults, which are returned but not written
            // back.
            defaultServers()
        }
    }
    
    /**
     * The keys written here must match the ones parseServer reads, or a saved list would not
     * survive the next load.
     */
    fun saveServers(servers: List<ServerEntry>) {
        val arr = JSONArray().apply {
            servers.forEach { s ->
                put(JSONObject().apply {
                    put("id", s.id)
                    put("name", s.name)
                    put("wsUrl", s.wsUrl)
                    put("chatUrl", s.chatUrl)
                    put("token", s.token)
                    put("active", s.active)
                    put("agents", JSONArray().apply {
                        s.agents.forEach { a ->
                            put(JSONObject().apply {
                                put("id", a.id)
                                put("name", a.name)
                                put("emoji", a.emoji)
                                put("color", a.color)
                                put("model", a.model)
                            })
                        }
                    })
                })
            }
        }
        prefs.edit().putString("servers", arr.toString()).apply()
    }
    
    fun addServer(server: ServerEntry) {
        // When nothing valid is stored, this starts from the defaults, so the first add saves the
        // defaults plus the new entry; ids are not checked for duplicates.
        val servers = getServers().toMutableList()
        servers.add(server)
        saveServers(servers)
    }
    
    fun removeServer(id: String) {
        val servers = getServers().filter { it.id != id }
        saveServers(servers)
    }
    
    fun getSelectedServer(): ServerEntry? {
        val id = prefs.getString("selected_server", null)
        // This falls back to the first server when no id is stored or the stored id has left the
        // list; it returns null only for an empty list.
        return getServers().find { it.id == id } ?: getServers().firstOrNull()
    }
    
    fun getSelectedAgent(): AgentInfo? {
        // The agent id is stored once and not per server, so it carries over when the server
        // changes; a server without that id yields its first agent, or null if it has none.
        val agentId = prefs.getString("selected_agent", "main") ?: "main"
        val server = getSelectedServer() ?: return null
        return server.agents.find { it.id == agentId } ?: server.agents.firstOrNull()
    }
    
    fun selectServer(serverId: String) {
        prefs.edit().putString("selected_server", serverId).apply()
    }
    
    fun selectAgent(agentId: String) {
        prefs.edit().putString("selected_agent", agentId).apply()
    }
    
    /**
     * id, name, wsUrl and chatUrl, and id and name for each agent, throw when absent; the other
     * fields take the fallbacks given here.
     */
    private fun parseServer(obj: JSONObject): ServerEntry {
        val agentsArr = obj.optJSONArray("agents") ?: JSONArray()
        val agents = (0 until agentsArr.length()).map { i ->
            val a = agentsArr.getJSONObject(i)
            AgentInfo(
                id = a.getString("id"),
                name = a.getString("name"),
                emoji = a.optString("emoji", "🤖"),
                color = a.optString("color", "#00d4ff"),
                model = a.optString("model", "")
            )
        }
        return ServerEntry(
            id = obj.getString("id"),
            name = obj.getString("name"),
            wsUrl = obj.getString("wsUrl"),
            chatUrl = obj.getString("chatUrl"),
            token = obj.optString("token", ""),
            agents = agents,
            active = obj.optBoolean("active", true)
        )
    }
    
    private fun defaultServers(): List<ServerEntry> = listOf(
        ServerEntry(
            id = "vps-prod",
            name = "VPS Prod",
            wsUrl = "wss://voice-hub.example/ws/voice",
            chatUrl = "https://voice-hub.example/api/chat",
            token = "",
            agents = listOf(
                AgentInfo("main", "Ignis", "🔥", "#00d4ff", "claude-opus-4-6"),
                AgentInfo("axiom", "Axiom", "⚡", "#00d4ff", "claude-sonnet-4-5"),
                AgentInfo("dev", "Forja", "⚒️", "#ff6b2b", "claude-sonnet-4-5"),
                AgentInfo("ops", "Sentinel", "🛡️", "#22c55e", "claude-sonnet-4-5")
            )
        ),
        ServerEntry(
            id = "i9-wsl",
            name = "i9 WSL (Tailscale)",
            wsUrl = "wss://203.0.113.10:18789/ws/voice",
            chatUrl = "https://203.0.113.10:18789/api/chat",
            token = "",
            agents = listOf(
                AgentInfo("main", "Ignis i9", "🖥️", "#a855f7", "claude-opus-4-6")
            ),
            active = false
        ),
    )
}
