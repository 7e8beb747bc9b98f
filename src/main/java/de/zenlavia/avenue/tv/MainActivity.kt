/*
 * Starts the TV client: builds a GameClient and CardArt for the configured server, queues incoming
 * game states in a channel and hands them one by one to a Regie, and renders whatever state the
 * Regie currently shows through Compose. Each newly shown state refreshes AppState, and a finished
 * game opens the result sheet after a delay. On first composition a saved room code is prefilled
 * and the join handler is installed. Remote keys are routed to AppState, and the system bars are
 * hidden whenever the window regains focus.
 */
package de.zenlavia.avenue.tv

import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.lifecycleScope
import de.zenlavia.avenue.core.CardArt
import de.zenlavia.avenue.core.GameClient
import de.zenlavia.avenue.core.GameState
import de.zenlavia.avenue.core.Server
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * TV-Client — Entrypoint dünn; echte Logik in Bildschirm-Dateien und AppState.
 * Bedient sich per Fernbedienung; Tastencodes → AppState.onKey.
 */
class MainActivity : ComponentActivity() {

    /**
     * Assigned in onCreate; onKeyDown reads it, so it must be set before any key arrives.
     */
    lateinit var app: AppState
    val regie = Regie()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) // aufgestellt = Bühne bleibt an
        val client = GameClient(this, SERVER)
        // Unlimited capacity means trySend in onState never fails for lack of room, so no state is
        // dropped; the loop below drains them in arrival order.
        val zustaende = Channel<GameState>(Channel.UNLIMITED)
        client.onState = { zustaende.trySend(it) }
        val art = CardArt(SERVER)
        app = AppState(client, lifecycleScope)
        // Passed as a lambda so AppState reads the Regie's busy flag at each call instead of a
        // copy taken here.
        app.beschaeftigt = { regie.beschaeftigt }
        // Eintreffende Zustände der Reihe nach an die Regie geben
        lifecycleScope.launch { for (s in zustaende) regie.zeige(s) }
        lifecycleScope.launch { art.loadAll() }

        setContent {
            val scope = rememberCoroutineScope()
            // Regies Bild — die Bühne zeigt den Zustand, den die Regie gerade zeigt.
            val gezeigt = regie.gezeigt
            val abwurf by client.abwurf.collectAsState()
            val stoerung by client.error.collectAsState()
            val images by art.images.collectAsState()
            // Re-runs on every new images value, so artReady follows art.complete as cards finish
            // loading.
            LaunchedEffect(images) { app.artReady = art.complete }
            LaunchedEffect(gezeigt) {
                app.refresh(gezeigt) // bei jedem neu gezeigten Zustand
            }
            // Nach Spielende verzögert aufs Ergebnis-Blatt springen.
            LaunchedEffect(gezeigt?.vorbei) {
                // Keyed on vorbei: if it turns false again within the 1400 ms, the effect is
                // cancelled and showResult is skipped.
                if (gezeigt?.vorbei == true) { delay(1400); app.showResult() }
            }
            // Fehlermeldung mit dem Client abgleichen
            LaunchedEffect(stoerung) {
                syncErrorToClient(client, stoerung)
            }
            // Einmal starten: Raum beitreten.
            LaunchedEffect(Unit) {
                // Only a saved code of exactly four characters is prefilled; null or any other
                // length leaves app.code unchanged.
                client.getSavedRoom()?.takeIf { it.length == 4 }?.let { app.code = it.toCharArray() }
                app.onJoin { room ->
                    if (app.joining) return@onJoin
                    app.joining = true; app.joinError = null
                    scope.launch {
                        runCatching { client.join(scope, room, "") }
                            .onSuccess { app.enterGame() }
                            .onFailure { app.joinError = it.message ?: "Beitreten fehlgeschlagen" }
                        app.joining = false
                    }
                }
            }
            Tapete(images) {
                MainContent(gezeigt, this, images, abwurf, stoerung)
            }
        }
    }

    // Fernbedienung: Zurück geht an app.onBack, andere Tasten an app.onKey; sonst Standardverhalten.
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // onBack returning true consumes the key; false falls through to the default back
            // handling.
            if (app.onBack()) return true
            return super.onKeyDown(keyCode, event)
        }
        if (app.onKey(keyCode)) return true
        return super.onKeyDown(keyCode, event)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) hideSystemBars()
    }

    private fun hideSystemBars() {
        // insetsController exists from API 30 (R); older devices use the deprecated visibility
        // flags, where immersive sticky lets swiped-in bars hide again.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            window.insetsController?.hide(android.view.WindowInsets.Type.systemBars())
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
                    or android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                )
        }
    }

    /**
     * Resolved once, so client and card art always use the same server.
     */
    companion object {
        // Leerer Build-Config-Wert → Standard-Server.
        val SERVER =
            BuildConfig.SERVER.ifEmpty { Server.BASE }
    }
}
