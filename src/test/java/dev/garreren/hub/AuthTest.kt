/*
 * Drives MainActivity's sign-in overlay against HubTest's local auth server, queuing JSON answers
 * in authAnswers before each submit. The tests check the short-number guard, the
 * pending-then-approved path with its status poll, the stored approval on the next launch, and
 * that rejection, bad replies and a lost connection keep the overlay up.
 */
package dev.garreren.hub

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AuthTest : HubTest() {

    private fun MainActivity.submit(phone: String) {
        findViewById<EditText>(R.id.phoneInput).setText(phone)
        findViewById<View>(R.id.authButton).performClick()
    }

    private fun MainActivity.status() = findViewById<TextView>(R.id.authStatus).text.toString()

    @Test
    fun pendingDeviceIsLetInOnceTheServerApproves() {
        val activity = launch().get()
        activity.submit("12345")
        // The short number is refused locally: the prompt stays and no request reaches the server.
        assertEquals("Introduza o seu número", activity.status())
        assertEquals(0, server.requestCount)

        // Answers are used in order: the register call gets pending, the first status poll gets
        // approved.
        authAnswers.add("""{"status":"pending"}""")
        authAnswers.add("""{"status":"approved"}""")
        activity.submit("912345678")
        assertEquals("A registar...", activity.status())
        waitFor { activity.status() == "Solicitação enviada" }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.authPendingText).visibility)
        val register = server.takeRequest()
        assertEquals("/api/auth/register", register.path)
        val body = JSONObject(register.body.readUtf8())
        assertEquals("912345678", body.getString("phone"))

        // Polled after 3 s
        waitFor { activity.findViewById<View>(R.id.authOverlay).visibility == View.GONE }
        // The poll carries the deviceId sent at registration, so both requests name the same
        // device.
        assertEquals("/api/auth/status?deviceId=${body.getString("deviceId")}", server.takeRequest().path)

        val next = launch().get()
        assertEquals(View.GONE, next.findViewById<View>(R.id.authOverlay).visibility)
        // The second launch makes no request: the stored approval alone hides the overlay.
        assertEquals(2, server.requestCount)
    }

    @Test
    fun rejectionAndErrorsKeepTheAppClosed() {
        authAnswers.add("""{"status":"pending"}""")
        authAnswers.add("""{"status":"rejected"}""")
        authAnswers.add("not json")
        val activity = launch().get()
        activity.submit("912345678")
        waitFor { activity.status() == "❌ Acesso negado" }
        // Waiting past the poll interval shows that no status request follows a rejection.
        Thread.sleep(3500)
        assertEquals("polling stops on rejection", 2, server.requestCount)

        val second = launch().get()
        second.submit("912345678")
        waitFor { second.status() == "Resposta inválida do servidor" }

        // With the server down the call fails with an IOException, which gives the no-connection
        // message.
        server.shutdown()
        val third = launch().get()
        third.submit("912345678")
        waitFor { third.status() == "Sem ligação ao servidor" }
        assertEquals(View.GONE, third.findViewById<View>(R.id.phoneInput).visibility)
        // After an error the form comes back by itself within five seconds of main-looper time.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS)
        assertEquals("Introduza o seu número", third.status())
        assertEquals(View.VISIBLE, third.findViewById<View>(R.id.phoneInput).visibility)

        val last = launch().get()
        // No answer was ever approved, so a fresh launch still shows the overlay.
        assertEquals(View.VISIBLE, last.findViewById<View>(R.id.authOverlay).visibility)
    }
}
