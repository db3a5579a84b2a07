/*
 * Talks to the auth server over HTTP: register posts the phone number with this install's device
 * id, checkStatus asks for that id's state, and both go through send, which maps the JSON status
 * field onto one AuthCallback method. Only an approved answer changes stored state, setting the
 * flag that isLocallyApproved reads, so approval survives relaunches without another request. The
 * device id and the server address come from the same prefs, and the id is created on its first
 * read.
 */
package dev.garreren.hub

import android.content.Context
import java.io.IOException
import java.util.UUID
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * Registers this device with the hub's auth server and keeps the server's approval. The approval,
 * the device id and the server address (`auth_url`) live in this class's own private prefs.
 */
class AuthManager(context: Context) {

    interface AuthCallback {
        fun onApproved()
        fun onPending()
        fun onRejected()
        fun onError(msg: String)
    }

    private val prefs = context.getSharedPreferences("garreren_auth", Context.MODE_PRIVATE)
    private val client = OkHttpClient()

    val isLocallyApproved: Boolean
        get() = prefs.getBoolean("approved", false)

    /**
     * The first read makes a random UUID and stores it, so every later request from this install
     * carries the same id.
     */
    private val deviceId: String
        get() = prefs.getString("device_id", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("device_id", it).apply() }

    private val authUrl: String
        get() = prefs.getString("auth_url", null) ?: "https://assistant.example"

    fun register(phone: String, callback: AuthCallback) {
        val body = JSONObject().put("phone", phone).put("deviceId", deviceId).toString()
        send(Request.Builder().url("$authUrl/api/auth/register")
            .post(body.toRequestBody("application/json".toMediaType())).build(), callback)
    }

    fun checkStatus(callback: AuthCallback) {
        send(Request.Builder().url("$authUrl/api/auth/status?deviceId=$deviceId").build(), callback)
    }

    // OkHttp runs the call and the callback on its own threads
    private fun send(request: Request, callback: AuthCallback) {
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback.onError("Sem ligação ao servidor")
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response; a missing body (the !! throws), non-JSON text or an
                // absent status field all land in the catch and give null, which the else branch
                // reports as an invalid reply.
                val status = response.use {
                    try { JSONObject(it.body!!.string()).getString("status") } catch (e: Exception) { null }
                }
                when (status) {
                    "approved" -> {
                        // Stored before the callback, so isLocallyApproved is already true when
                        // onApproved runs.
                        prefs.edit().putBoolean("approved", true).apply()
                        callback.onApproved()
                    }
                    "pending" -> callback.onPending()
                    "rejected" -> callback.onRejected()
                    else -> callback.onError("Resposta inválida do servidor")
                }
            }
        })
    }
}
