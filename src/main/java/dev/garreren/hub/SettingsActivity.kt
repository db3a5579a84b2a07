/*
 * Edits the stored server list through ServerManager: onCreate wires the back and add buttons and
 * draws the list, showServers rebuilds every row from getServers, and both removal and the add
 * dialog write through ServerManager first and then redraw from it. Nothing is cached here, so
 * after each change the rows show what ServerManager returns.
 */
package dev.garreren.hub

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.util.UUID

/** Lists the servers of [ServerManager], removes them and adds new ones. */
class SettingsActivity : AppCompatActivity() {

    private lateinit var serverManager: ServerManager
    private lateinit var serverList: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        serverManager = ServerManager(this)
        serverList = findViewById(R.id.serverList)
        findViewById<View>(R.id.backBtn).setOnClickListener { finish() }
        findViewById<View>(R.id.addServerBtn).setOnClickListener { showAddDialog() }
        showServers()
    }

    private fun showServers() {
        // Clearing first lets this run again after every change without leaving duplicate rows.
        serverList.removeAllViews()
        serverManager.getServers().forEach { s ->
            val row = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
            row.addView(TextView(this).apply {
                // Three lines: name, voice URL, and the agents as emoji plus name joined by
                // commas; the first line is read back as the server name.
                text = "${s.name}\n${s.wsUrl}\n${s.agents.joinToString { "${it.emoji} ${it.name}" }}"
                setTextColor(Color.WHITE)
                setPadding(0, 16, 0, 16)
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            row.addView(TextView(this).apply {
                text = "Remover"
                setTextColor(0xFFEF4444.toInt())
                setPadding(24, 16, 0, 16)
                setOnClickListener {
                    // Removes by the id captured for this row, then redraws the whole list.
                    serverManager.removeServer(s.id)
                    showServers()
                }
            })
            serverList.addView(row)
        }
    }

    private fun showAddDialog() {
        val view = layoutInflater.inflate(R.layout.dialog_add_server, null)
        // Reads a field of the inflated dialog at click time, trimmed, so input of only spaces
        // counts as empty.
        fun field(id: Int) = view.findViewById<EditText>(id).text.toString().trim()
        AlertDialog.Builder(this)
            .setTitle("Novo servidor")
            .setView(view)
            .setPositiveButton("Adicionar") { _, _ ->
                val name = field(R.id.serverName)
                val wsUrl = field(R.id.serverWsUrl)
                if (name.isEmpty() || wsUrl.isEmpty()) {
                    Toast.makeText(this, "Indique o nome e o URL de voz", Toast.LENGTH_SHORT).show()
                    // Leaves the listener without saving; the dialog still closes after the toast.
                    return@setPositiveButton
                }
                // Each agent id becomes an agent of that name, with ServerManager's defaults
                val agents = field(R.id.serverAgents).split(",").map { it.trim() }.filter { it.isNotEmpty() }
                    .map { AgentInfo(it, it, "🤖", "#00d4ff", "") }
                // A fresh UUID keeps two servers with the same name apart; chat URL and token may
                // be empty.
                serverManager.addServer(ServerEntry(
                    UUID.randomUUID().toString(), name, wsUrl,
                    field(R.id.serverChatUrl), field(R.id.serverToken), agents
                ))
                showServers()
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }
}
