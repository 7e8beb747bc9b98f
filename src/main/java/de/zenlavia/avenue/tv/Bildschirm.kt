/*
 * Composables for the TV screen's outer layers. Tapete paints the background and, once card images
 * exist, a dimmed wall built from them under any content. MainContent picks Lobby, Tisch or a
 * waiting label from app.inGame and whether a GameState has arrived, then stacks the open Blatt
 * and an error banner above it. Lobby and Blatt only read focus, code and overlay state from
 * AppState and react to no keys themselves. syncErrorToClient is the timed counterpart of the
 * banner: for a non-null message it waits four seconds and then calls clearError on the client.
 */
package de.zenlavia.avenue.tv

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.zenlavia.avenue.core.GameClient
import de.zenlavia.avenue.core.GameState
import de.zenlavia.avenue.core.Ink
import de.zenlavia.avenue.core.Label
import de.zenlavia.avenue.core.ringed
import kotlinx.coroutines.delay

/** Der Hintergrund unter allem: Ink.bg, sobald Kartenbilder da sind eine gedimmte Wand aus ihnen. */
@Composable
fun Tapete(images: Map<String, ImageBitmap>, content: @Composable () -> Unit) {
    // A Box draws its children in order, so the image wall, then the dimming layer, then content
    // end up stacked with content on top.
    Box(Modifier.fillMaxSize().background(Ink.bg)) {
        // The wall cycles through the map's values in iteration order; an empty map skips the wall
        // and leaves plain Ink.bg.
        val bilder = images.values.toList()
        if (bilder.isNotEmpty()) {
            Column(Modifier.fillMaxSize()) {
                // Three rows of eight tiles give 24 slots, filled by index (r * 8 + c) %
                // bilder.size: with 5 images, tile r=1, c=2 gets 10 % 5 = 0, the first image
                // again; with more than 24 images the rest are not shown.
                repeat(3) { r ->
                    Row(Modifier.weight(1f)) {
                        repeat(8) { c ->
                            Image(
                                bilder[(r * 8 + c) % bilder.size], contentDescription = null,
                                modifier = Modifier.weight(1f).fillMaxHeight(), contentScale = ContentScale.Crop,
                            )
                        }
                    }
                }
            }
            // Laid over the whole wall so the images stay behind everything as a dimmed texture.
            Box(Modifier.fillMaxSize().background(Ink.backdrop))
        }
        // Drawn in every case, with or without images, so the screen never waits for the art.
        content()
    }
}

/** Lobby oder Tisch, darüber das offene Blatt und eine Störung als Banner. */
@Composable
fun MainContent(
    state: GameState?,
    activity: MainActivity,
    images: Map<String, ImageBitmap>,
    abwurf: Boolean,
    stoerung: String?,
) {
    val app = activity.app
    Box(Modifier.fillMaxSize()) {
        // Branch order matters: outside a game the Lobby shows even if an old state is still held;
        // inside a game a null state shows the waiting label.
        when {
            !app.inGame -> Lobby(app)
            state != null -> Tisch(state, app, activity.regie, images, abwurf)
            else -> Label("Warte auf den Spielstand …", 20.dp, Ink.dim, modifier = Modifier.align(Alignment.Center))
        }
        // Drawn after the main content so it covers it; it gets the state even when that is null
        // and must cope with it.
        if (app.overlay != Overlay.NONE) Blatt(app.overlay, state)
        // Last child, so the banner stays visible above an open Blatt as well.
        if (stoerung != null) {
            Label(
                stoerung, 18.dp, Ink.text, FontWeight.Bold,
                modifier = Modifier.align(Alignment.TopCenter).padding(16.dp)
                    .background(Ink.bad, RoundedCornerShape(10.dp)).padding(horizontal = 20.dp, vertical = 10.dp),
            )
        }
    }
}

/** Eine Schaltfläche: gerahmt mit Fokus, golden wenn [an]. */
@Composable
internal fun Schalter(text: String, fokus: Boolean, an: Boolean = false, groesse: Int = 20) {
    // Padding scales with groesse: 20 gives 24 dp by 10 dp, 14 gives 16.8 dp by 7 dp, 12 gives
    // 14.4 dp by 6 dp, the vertical part using integer division.
    Box(
        Modifier.ringed(fokus, 10.dp).background(if (an) Ink.gold else Ink.bg2, RoundedCornerShape(10.dp))
            .padding(horizontal = (groesse * 1.2f).dp, vertical = (groesse / 2).dp),
    ) {
        // The text colour flips to Ink.bg on the gold fill so it stays readable.
        Label(text, groesse.dp, if (an) Ink.bg else Ink.text, FontWeight.Bold)
    }
}

/** Die Lobby: Beitreten, Code eingeben und damit beitreten, Regeln. */
@Composable
private fun Lobby(app: AppState) {
    Column(
        Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(22.dp, Alignment.CenterVertically),
    ) {
        Label("Avenue", 44.dp, Ink.gold, FontWeight.Bold)
        // lobbyRow selects one of three rows: 0 this button, 1 the code slots and their button, 2
        // the rules.
        Schalter("Beitreten", app.lobbyRow == 0)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Slots 0..3 are lobbyCol 0..3 on row 1, and lobbyCol 4 is the button at the end of
            // the row; app.code must hold at least four characters or code[i] throws.
            for (i in 0..3) {
                val fokus = app.lobbyRow == 1 && app.lobbyCol == i
                // The editing look only shows on the slot that also has focus.
                val bearbeitet = fokus && app.editingCode
                // The arrows are made transparent rather than left out, so starting to edit does
                // not shift the layout.
                val hinweis = if (bearbeitet) Ink.goldLight else Color.Transparent
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Label("▲", 14.dp, hinweis)
                    Box(
                        Modifier.size(52.dp, 64.dp).ringed(fokus, 8.dp)
                            .background(if (bearbeitet) Ink.gold else Ink.bg2, RoundedCornerShape(8.dp)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Label(app.code[i].toString(), 32.dp, if (bearbeitet) Ink.bg else Ink.text, FontWeight.Bold)
                    }
                    Label("▼", 14.dp, hinweis)
                }
            }
            Schalter("Mit Code beitreten", app.lobbyRow == 1 && app.lobbyCol == 4)
        }
        Schalter("Regeln", app.lobbyRow == 2)
        // Status lines are shown only while their conditions hold, below the buttons.
        if (app.joining) Label("Trete bei …", 18.dp, Ink.dim)
        app.joinError?.let { Label(it, 18.dp, Ink.bad) }
        if (!app.artReady) Label("Noch nicht alle Kartenbilder geladen", 16.dp, Ink.dim)
    }
}

/**
 * trimIndent strips the shared indentation, so each rule is one line of the label.
 */
private val REGELN = """
    Wer am Zug ist, legt aus: zwei Karten aus der Hand, die eine offen, die andere verdeckt. „Tauschen“ vertauscht die beiden, „Fertig“ legt sie hin.
    Der andere wirbt eine der beiden an; die übrige bekommt, wer ausgelegt hat. Beide Karten kommen in die eigene Auslage.
    Gleiche Karten stapeln sich. Ein Stapel zählt nach seiner Größe: eine Karte den ersten Wert, zwei den zweiten, drei und mehr den dritten. Manche Karten bringen ab der dritten statt eines Werts einen Vorteil (✓) oder Nachteil (✗).
    Solange noch nichts gewählt ist und der Stapel nicht leer ist, darf man mit „Abwerfen“ eine Handkarte ablegen.
    Die Figuren laufen über die Felder am Rand; über ihr Vorankommen, den Sieger und den Grund entscheidet der Server.
""".trimIndent()

/** Das offene Blatt über Lobby oder Tisch: Regeln, Verlauf oder Ergebnis. */
@Composable
private fun Blatt(overlay: Overlay, s: GameState?) {
    // The backdrop fills the screen behind a panel of 70 % of its width.
    Box(Modifier.fillMaxSize().background(Ink.backdrop), contentAlignment = Alignment.Center) {
        Column(
            Modifier.fillMaxWidth(0.7f).background(Ink.panel, RoundedCornerShape(16.dp)).padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            when (overlay) {
                Overlay.REGELN -> {
                    Label("Regeln", 28.dp, Ink.gold, FontWeight.Bold)
                    Label(REGELN, 16.dp)
                }
                Overlay.VERLAUF -> {
                    Label("Verlauf", 28.dp, Ink.gold, FontWeight.Bold)
                    // Neueste Zeile unten; was oben nicht mehr passt, wird abgeschnitten.
                    Box(Modifier.fillMaxWidth().height(300.dp).clipToBounds()) {
                        // unbounded = true lets the column measure its full height instead of
                        // being squeezed to 300 dp; aligned to the bottom, any surplus sticks out
                        // above and is cut off by clipToBounds.
                        Column(Modifier.align(Alignment.BottomStart).wrapContentHeight(Alignment.Bottom, unbounded = true)) {
                            // With no state the history is simply empty.
                            s?.log?.forEach { Label(it, 16.dp) }
                        }
                    }
                }
                Overlay.ENDE -> {
                    // A missing state or a negative sieger both read as no winner.
                    val sieger = if (s == null || s.sieger < 0) "Kein Sieger" else "${s.name(s.sieger)} gewinnt"
                    Label(sieger, 28.dp, Ink.gold, FontWeight.Bold)
                    if (s != null) {
                        if (s.grund.isNotEmpty()) Label(s.grund, 18.dp)
                        // Always exactly seats 0 and 1; a ready list shorter than that counts the
                        // missing seat as not ready.
                        for (p in 0..1) {
                            val bereit = if (s.ready.getOrElse(p) { false }) "bereit" else "noch nicht bereit"
                            Label("${s.name(p)}: $bereit", 18.dp, Ink.figur[p])
                        }
                    }
                }
                // MainContent calls Blatt only when the overlay is not NONE, so this branch leaves
                // just the closing hint.
                Overlay.NONE -> {}
            }
            // Only the result sheet names the next round; every other sheet hints at closing.
            val schliessen = if (overlay == Overlay.ENDE) "OK: bereit für die nächste Runde" else "OK oder Zurück: schließen"
            Label(schliessen, 15.dp, Ink.dim)
        }
    }
}

/** Lässt eine Störung einige Sekunden stehen und räumt sie dann beim Client weg. */
suspend fun syncErrorToClient(client: GameClient, stoerung: String?) {
    // A null message returns at once, without waiting.
    if (stoerung == null) return
    // delay is cancellable, so a caller cancelled within these four seconds never reaches
    // clearError.
    delay(4_000)
    client.clearError()
}
