package de.zenlavia.avenue.core

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** HTTP-Zugang zum Spielserver: Beitritt, Ereignisstrom und Züge. */
class Api(private val base: String) {

    /** Der Platz, den der Server beim Beitritt vergibt. */
    data class Sitz(val room: String, val token: String, val seat: Int)

    /** Tritt [room] bei; ein leerer Raum verlangt einen frischen. Wirft mit der Meldung des Servers. */
    suspend fun join(room: String, token: String, name: String): Sitz = withContext(Dispatchers.IO) {
        val o = post("$base/join", JSONObject().put("room", room).put("token", token).put("name", name))
        Sitz(o.getString("room"), o.getString("token"), o.getInt("seat"))
    }

    /** Hält den Ereignisstrom offen und reicht jedes Ereignis als Name und Daten weiter, bis er endet. */
    suspend fun stream(room: String, token: String, onEvent: (String, String) -> Unit) = withContext(Dispatchers.IO) {
        val c = URL("$base/rooms/${enc(room)}/stream?token=${enc(token)}").openConnection() as HttpURLConnection
        try {
            c.setRequestProperty("Accept", "text/event-stream")
            pruefe(c)
            c.inputStream.bufferedReader().use { r ->
                var name = "message"
                val data = StringBuilder()
                while (true) {
                    val zeile = r.readLine() ?: break
                    when {
                        zeile.isEmpty() -> {
                            if (data.isNotEmpty()) onEvent(name, data.toString())
                            name = "message"; data.clear()
                        }
                        zeile.startsWith("event:") -> name = zeile.substring(6).trim()
                        zeile.startsWith("data:") -> {
                            if (data.isNotEmpty()) data.append('\n')
                            data.append(zeile.substring(5).removePrefix(" "))
                        }
                    }
                }
            }
        } finally {
            c.disconnect()
        }
    }

    /** Sendet einen Zug; ein Regelverstoß kommt als `error` im Strom zurück, ein Sendefehler nur ins Log. */
    suspend fun action(room: String, token: String, build: JSONObject.() -> Unit) {
        withContext(Dispatchers.IO) {
            try {
                post("$base/rooms/${enc(room)}/action", JSONObject().put("token", token).apply(build))
            } catch (e: Exception) {
                Log.w(TAG, "Zug nicht gesendet: ${e.message}")
            }
        }
    }

    private fun post(url: String, body: JSONObject): JSONObject {
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            c.requestMethod = "POST"
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toString().toByteArray()) }
            pruefe(c)
            return JSONObject(c.inputStream.bufferedReader().readText().ifBlank { "{}" })
        } finally {
            c.disconnect()
        }
    }

    /** Eine Antwort außerhalb 2xx wirft mit der `message` des Servers. */
    private fun pruefe(c: HttpURLConnection) {
        if (c.responseCode in 200..299) return
        val text = c.errorStream?.bufferedReader()?.readText().orEmpty()
        throw IOException(runCatching { JSONObject(text).getString("message") }.getOrElse { "HTTP ${c.responseCode}" })
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    companion object { private const val TAG = "AvenueApi" }
}
