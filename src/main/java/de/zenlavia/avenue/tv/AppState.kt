/*
 * Holds the TV client's UI state as Compose state and turns remote-control keys into lobby, table
 * and overlay actions. onKey accepts only D-pad and confirm codes, then routes them to overlayKey,
 * lobbyKey or tableKey depending on overlay and inGame. Table actions call GameClient methods with
 * the shared scope. refresh must be called on every game state update: it rebuilds the board
 * through Nav and keeps focus on a target that exists on it. Closing an overlay clears the stored
 * signature and replays the last state, so focus is chosen again.
 */
package de.zenlavia.avenue.tv

import android.view.KeyEvent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import de.zenlavia.avenue.core.ActionId
import de.zenlavia.avenue.core.GameClient
import de.zenlavia.avenue.core.GameState
import de.zenlavia.avenue.core.Zug
import kotlinx.coroutines.CoroutineScope

/**
 * Alle UI-Zustände des TV-Clients an einem Ort: Lobby, Spieltisch und Overlays.
 */
class AppState(private val client: GameClient, private val scope: CoroutineScope) {

    /** false = Lobby, true = am Spieltisch. */
    var inGame by mutableStateOf(false)
        private set
    var overlay by mutableStateOf(Overlay.NONE)

    /** Das fokussierte Ziel am Tisch; `null` = kein Fokus. */
    var focus by mutableStateOf<Target?>(null)
        private set

    /** Welches Lobby-Feld hat der Fokus (0 Beitreten / 1 Code / 2 Regeln)? */
    var lobbyRow by mutableStateOf(0)
    /** Spalte in Zeile 1: 0–3 Code-Zeichen, 4 Beitreten mit Code. */
    var lobbyCol by mutableStateOf(0)
    var editingCode by mutableStateOf(false)
    /**
     * Edits replace the whole array (see lobbyKey) rather than writing into it, because an
     * in-place write would not go through the state setter.
     */
    var code by mutableStateOf(charArrayOf('A', 'A', 'A', 'A'))
    var joining by mutableStateOf(false)
    var joinError by mutableStateOf<String?>(null)

    var artReady by mutableStateOf(false)

    /** Liefert true, solange Tasten ohne offenes Overlay verschluckt werden. */
    var beschaeftigt: () -> Boolean = { false }

    /** Anzahl der Lobby-Felder. */
    private val lobbyRows get() = 3

    var board by mutableStateOf(Board(emptyList()))
        private set
    /**
     * Last state passed to refresh, replayed by schliessen after an overlay closes.
     */
    private var zuletzt: GameState? = null

    /**
     * Text form of all targets from the previous refresh; resetting it to empty forces focus to be
     * re-chosen on the next refresh.
     */
    private var lastSignature = ""

    fun enterGame() { inGame = true }

    fun showResult() { if (overlay == Overlay.NONE) overlay = Overlay.ENDE }

    /** Daten-Update: baut das Board neu und hält den Fokus gültig. */
    fun refresh(s: GameState?) {
        val neu = Nav.build(s)
        board = neu
        zuletzt = s
        // Neue Runde: das Endblatt räumt sich weg.
        if ((s == null || !s.vorbei) && overlay == Overlay.ENDE) overlay = Overlay.NONE

        // While any overlay is open, focus is left untouched.
        if (overlay != Overlay.NONE) return
        val signatur = neu.all.joinToString(",") { it.toString() }
        // Unchanged targets with a still-present focus keep the focus where the user put it;
        // otherwise Nav.primary picks a new one.
        val sigGleich = signatur == lastSignature
        lastSignature = signatur
        val fokusOk = focus?.let(neu::has) == true
        // Focus is recomputed only when some row has a target other than Kopf; otherwise only a
        // Kopf focus is kept.
        if (neu.rows.any { zeile -> zeile.any { it !is Target.Kopf } }) {
            if (!sigGleich || !fokusOk) {
                // If Nav.primary returns null, the old focus survives here and is then dropped on
                // the next line if it is not on the new board.
                focus = Nav.primary(s, neu) ?: focus
            }
            focus = if (focus?.let(neu::has) == true) focus else null
        } else if (focus !is Target.Kopf) {
            focus = null
        }
    }

    /** → true = Taste verbraucht. [code] ist ein KeyEvent.KEYCODE_*-Wert. */
    fun onKey(code: Int): Boolean {
        if (beschaeftigt() && overlay == Overlay.NONE) return true // beschäftigt: Taste verschlucken
        val dir = when (code) {
            KeyEvent.KEYCODE_DPAD_UP -> 'u'; KeyEvent.KEYCODE_DPAD_DOWN -> 'd'
            KeyEvent.KEYCODE_DPAD_LEFT -> 'l'; KeyEvent.KEYCODE_DPAD_RIGHT -> 'r'; else -> null
        }
        val ok = code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_BUTTON_A
        // Keys other than D-pad and confirm are left to Android.
        if (dir == null && !ok) return false
        return when {
            overlay != Overlay.NONE -> overlayKey(ok)
            !inGame -> lobbyKey(dir, ok)
            else -> tableKey(dir, ok)
        }
    }

    fun onBack(): Boolean {
        if (editingCode) { editingCode = false; return true }
        // The ENDE overlay does not close on Back; Back then goes to Android.
        if (overlay == Overlay.REGELN || overlay == Overlay.VERLAUF) { schliessen(); return true }
        return false // Zurück an Android weiterreichen
    }

    private fun schliessen() {
        overlay = Overlay.NONE
        lastSignature = ""
        // overlay must already be NONE here, or refresh would return before setting focus.
        refresh(zuletzt) // Fokus wird neu gesetzt
    }

    private fun overlayKey(ok: Boolean): Boolean {
        if (ok) when (overlay) {
            // The end sheet stays open after confirming; it is cleared by a later refresh whose
            // state is no longer finished.
            Overlay.ENDE -> client.bereit(scope)
            else -> schliessen()
        }
        // Every key is consumed while an overlay is open; direction keys do nothing.
        return true
    }

    private fun lobbyKey(dir: Char?, ok: Boolean): Boolean {
        if (editingCode) {
            when (dir) {
                'u', 'd' -> {
                    val alphabet = Zug.CODE_CHARS
                    // Cycles through CODE_CHARS with wraparound: at index 0, down gives (0 - 1 +
                    // length) % length, the last character.
                    val i = (alphabet.indexOf(code[lobbyCol]) +
                        (if (dir == 'u') 1 else -1) + alphabet.length) % alphabet.length
                    code = code.copyOf().also { it[lobbyCol] = alphabet[i] }
                }
                'l' -> lobbyCol = (lobbyCol - 1).coerceAtLeast(0)
                'r' -> lobbyCol = (lobbyCol + 1).coerceAtMost(3)
                else -> editingCode = false
            }
            return true
        }
        // lobbyRow is publicly writable, so it is clamped before stepping.
        lobbyRow = lobbyRow.coerceIn(0, lobbyRows - 1)
        when (dir) {
            'u' -> lobbyRow = (lobbyRow - 1).coerceAtLeast(0)
            'd' -> lobbyRow = (lobbyRow + 1).coerceAtMost(lobbyRows - 1)
            'l' -> if (lobbyRow == 1) lobbyCol = (lobbyCol - 1).coerceAtLeast(0)
            'r' -> if (lobbyRow == 1) lobbyCol = (lobbyCol + 1).coerceAtMost(4)
            else -> return lobbyActivate()
        }
        return true
    }

    private var onJoin: ((String) -> Unit)? = null

    fun onJoin(f: (String) -> Unit) {
        onJoin = f
    }

    private fun lobbyActivate(): Boolean {
        when (lobbyRow) {
            // An empty code means joining without a code.
            0 -> onJoin?.invoke("")
            1 -> if (lobbyCol < 4) editingCode = true else onJoin?.invoke(String(code))
            2 -> overlay = Overlay.REGELN
        }
        return true
    }

    private fun tableKey(dir: Char?, ok: Boolean): Boolean {
        val b = board
        val f = focus
        // The first key with no valid focus only places focus and triggers nothing; an empty board
        // leaves focus null.
        if (f == null || !b.has(f)) {
            // Kein gültiger Fokus: auf das Primärziel setzen
            focus = Nav.primary(client.state.value, b) ?: b.all.firstOrNull()
            return true
        }
        if (ok) { activate(f); return true }
        if (dir == null) return true
        val ziel = Nav.step(b, f, dir)
        if (ziel != null) focus = ziel
        else if (dir == 'd' && f is Target.Kopf) focus = null // runter aus dem Kopf
        return true
    }

    private fun activate(t: Target) {
        // Without a game state, activation does nothing.
        val s = client.state.value ?: return
        when (t) {
            is Target.Kopf -> overlay = if (t.index == 0) Overlay.VERLAUF else Overlay.REGELN
            is Target.Paar -> if (s.paar) client.anwerben(scope, t.index)
            is Target.Hand -> {
                if (client.abwurf.value) client.abwerfen(scope, t.slot) // Abwurf-Modus
                else client.waehlen(scope, t.slot)
            }
            is Target.Knopf -> when (t.id) {
                ActionId.TAUSCHEN -> client.tauschen(scope)
                ActionId.FERTIG -> client.fertig(scope)
                ActionId.ABWERFEN -> client.abwurfUmlegen()
            }
        }
    }
}
