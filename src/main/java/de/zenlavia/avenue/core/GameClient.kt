/*
 * Connects the game screen to a server: it joins a room, keeps an event stream open and publishes
 * each new game state or error message as a StateFlow. join must succeed first, because it stores
 * room and token in fields and in SharedPreferences and then starts listen, which reads those
 * fields. Stream events go through onEvent to applyState, which also closes the discard mode when
 * the new state no longer permits discarding. The action methods build a JSON object and send it
 * in a coroutine together with the current room and token.
 */
package de.zenlavia.avenue.core

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Netzwerkschicht zwischen Server und Bildschirm. Hält Raum und Ausweis, hält
 * einen Strom offen und meldet dem Bildschirm den neuen Stand oder einen Fehler.
 */
class GameClient(context: Context, private val base: String) {

    private val api = Api(base)
    private val prefs = context.getSharedPreferences("avenue", Context.MODE_PRIVATE)

    private val _state = MutableStateFlow<GameState?>(null)
    val state: StateFlow<GameState?> = _state
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    // Ob der Abwurf-Modus gerade eingeschaltet ist.
    private val _abwurf = MutableStateFlow(false)
    val abwurf: StateFlow<Boolean> = _abwurf

    // Wird bei jedem neuen Stand aufgerufen, bevor er in [state] landet.
    var onState: ((GameState) -> Unit)? = null

    private var room = ""
    private var token = ""

    /**
     * Each room's token is stored under the key "token_" plus the room, so switching rooms does
     * not overwrite the tokens of other rooms; a null from prefs becomes an empty string.
     */
    private fun tokenFor(room: String) =
        if (room.isEmpty()) "" else prefs.getString("token_$room", "") ?: ""

    /** Schaltet den Abwurf-Modus um. */
    fun abwurfUmlegen() { _abwurf.value = !_abwurf.value }

    /** Der Raum, in den es zuletzt ging. */
    fun getSavedRoom(): String? = prefs.getString("room", null)

    /**
     * Tries the candidates in order and stops at the first success; if every attempt fails, the
     * last exception is rethrown. Example: with no wanted room and a saved room "A", it tries A
     * with A's token, then a pair of empty strings.
     */
    suspend fun join(scope: CoroutineScope, wantedRoom: String, name: String) {
        val last = prefs.getString("room", "") ?: ""
        // Nur der gewählte Raum; ohne Wahl erst der letzte, dann ein frischer.
        val versuche = mutableListOf<Pair<String, String>>()
        if (wantedRoom.isNotEmpty()) {
            versuche += wantedRoom to tokenFor(wantedRoom)
        } else {
            if (last.isNotEmpty()) versuche += last to tokenFor(last)
            versuche += "" to ""
        }
        var zuletzt: Exception? = null
        for ((raum, ausweis) in versuche) {
            try {
                val seat = api.join(raum, ausweis, name)
                // Both fields must be set before listen runs, since the stream reads them;
                // persisting them lets a later join reuse the same room and token.
                room = seat.room; token = seat.token
                prefs.edit().putString("room", seat.room).putString("token_${seat.room}", seat.token).apply()
                Log.i(TAG, "Platz ${seat.seat} in Raum ${seat.room}")
                listen(scope)
                return
            } catch (e: Exception) {
                zuletzt = e; Log.w(TAG, "Beitritt misslungen: ${e.message}")
            }
        }
        throw zuletzt ?: IllegalStateException("Beitreten fehlgeschlagen")
    }

    /**
     * Runs until the scope is cancelled, at the latest at delay. The pause is never reset, so the
     * waits between attempts are 1, 2, 4 and 8 seconds, then 15 seconds for every further attempt.
     */
    private fun listen(scope: CoroutineScope) = scope.launch {
        var pause = 1_000L
        // Jeder Verbindungsabbruch wird ausgehalten; die Pause verdoppelt sich bis höchstens 15 Sekunden.
        Log.i(TAG, "Strom startet für Raum $room")
        while (true) {
            try {
                api.stream(room, token) { name, data -> onEvent(name, data) }
                Log.i(TAG, "Strom beendet, neuer Versuch")
            } catch (e: Exception) {
                Log.w(TAG, "Strom abgerissen: ${e.message}")
            }
            delay(pause); pause = (pause * 2).coerceAtMost(15_000L)
        }
    }

    /**
     * Any other event name is ignored; an error payload that is not valid JSON sets the error to
     * null.
     */
    private fun onEvent(name: String, data: String) {
        when (name) {
            "state" -> applyState(GameState.from(JSONObject(data)))
            "error" -> _error.value = runCatching { JSONObject(data).optString("message") }.getOrNull()
        }
    }

    /**
     * The order matters: onState sees the new state before the collectors of state do.
     */
    private fun applyState(next: GameState) {
        // Abwurf-Modus schließen, sobald kein Abwurf mehr erlaubt ist.
        if (!Zug.darfAbwerfen(next)) _abwurf.value = false
        onState?.invoke(next)
        _state.value = next
    }

    fun waehlen(scope: CoroutineScope, slot: Int) {
        send(scope) { put("type", "waehlen"); put("slot", slot) }
    }
    fun tauschen(scope: CoroutineScope) { send(scope) { put("type", "tauschen") } }
    fun fertig(scope: CoroutineScope) { send(scope) { put("type", "fertig") } }
    fun abwerfen(scope: CoroutineScope, slot: Int) {
        // The mode is closed right away instead of waiting for the next state.
        _abwurf.value = false
        send(scope) { put("type", "abwerfen"); put("slot", slot) }
    }
    fun anwerben(scope: CoroutineScope, slot: Int) {
        send(scope) { put("type", "anwerben"); put("slot", slot) }
    }
    fun bereit(scope: CoroutineScope) { send(scope) { put("type", "bereit") } }

    /**
     * Clears the previous error before sending, so any error shown afterwards belongs to a later
     * event; the return value of api.action is not used.
     */
    private fun send(scope: CoroutineScope, build: JSONObject.() -> Unit) {
        _error.value = null
        scope.launch { api.action(room, token, build) }
    }

    fun clearError() { _error.value = null }

    companion object { private const val TAG = "AvenueClient" }
}
