/*
 * Holds the hub entries that the settings screen lists and that the voice client connects to.
 */
package dev.garreren.hub

/** One voice hub: its voice WebSocket, chat page, optional token and the agents it serves. */
data class ServerEntry(
    val id: String,
    val name: String,
    val wsUrl: String,
    val chatUrl: String,
    val token: String,
    val agents: List<AgentInfo>,
    val active: Boolean = true
) {
    /**
     * Example: wsUrl W, agent dev and token t give W?agent=dev&token=t; an empty token leaves the
     * &token part out.
     */
    fun voiceUrl(agentId: String): String =
        "$wsUrl?agent=$agentId" + if (token.isNotEmpty()) "&token=$token" else ""
}

data class AgentInfo(
    val id: String,
    val name: String,
    val emoji: String,
    val color: String,
    val model: String
)
