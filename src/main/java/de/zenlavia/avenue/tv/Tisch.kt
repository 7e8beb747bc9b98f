/*
 * Draws the game table from a GameState. platz maps a field index to a side of the border,
 * Geometrie.aus derives every size from the space available, and Tisch places border fields,
 * figures, then a column of header, middle, hand and action row. Card slots report their positions
 * to the shared regie.geo through merken and merkeGitter; a slot whose key is in regie.versteckt
 * is drawn as an empty placeholder, and FlugSchicht with regie.fluege is drawn last in a full-size
 * layer above everything. status turns the state into the one-line hint beside the buttons.
 */
package de.zenlavia.avenue.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import de.zenlavia.avenue.core.ActionId
import de.zenlavia.avenue.core.Figur
import de.zenlavia.avenue.core.GameState
import de.zenlavia.avenue.core.Ink
import de.zenlavia.avenue.core.KARTE_SEITEN
import de.zenlavia.avenue.core.Karte
import de.zenlavia.avenue.core.KarteFace
import de.zenlavia.avenue.core.KarteRueck
import de.zenlavia.avenue.core.Label
import de.zenlavia.avenue.core.LeerPlatz
import de.zenlavia.avenue.core.Phase
import de.zenlavia.avenue.core.Zug

/** Feld [f] des Rands: oben nach rechts, rechts hinunter, unten nach links, links hinauf. */
private fun platz(f: Int): Platz = when (f) {
    in 0..4 -> Platz.Oben(f)
    // Fields run clockwise: 0..4 top left to right, 5 and 6 down the right side, 7..11 bottom with
    // slot 11 - f, so 7 is slot 4 and 11 slot 0, and the rest up the left with 13 - f, so 12 is
    // slot 1 and 13 slot 0.
    5, 6 -> Platz.Rechts(f - 5)
    in 7..11 -> Platz.Unten(11 - f)
    else -> Platz.Links(13 - f)
}

/** Der Spieltisch: Rand mit Feldern und Figuren, innen Köpfe, Hände, Paar, Auslagen und Knöpfe. */
@Composable
internal fun Tisch(s: GameState, app: AppState, regie: Regie, images: Map<String, ImageBitmap>, abwurf: Boolean) {
    val geo = regie.geo
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Recomputed from the current constraints on every layout, so all offsets follow the
        // screen size.
        val g = Geometrie.aus(maxWidth, maxHeight)
        for (i in 0 until s.felder) {
            val f = g.feld(platz(i))
            // indexOf gives -1 for a field that is no home; getOrNull(-1) is null and the field
            // falls back to Ink.feld.
            val heim = s.heim.indexOf(i)
            Box(
                Modifier.offset(f.x, f.y).size(f.b, f.h)
                    .background(Ink.heim.getOrNull(heim) ?: Ink.feld, RoundedCornerShape(8.dp)),
            )
        }
        // One figure per entry in s.pos, coloured by seat, with seat 1 mirrored; the offset
        // subtracts half of figurH * KARTE_SEITEN and half of figurH to centre the figure on the
        // field's midpoint.
        s.pos.forEachIndexed { p, feld ->
            val (x, y) = g.mitte(platz(feld))
            Figur(
                Ink.figur[p], g.figurH, mirrored = p == 1,
                modifier = Modifier.offset(x - g.figurH * KARTE_SEITEN / 2, y - g.figurH / 2),
            )
        }
        // The inner area starts after the border's thickness and is as large as Geometrie says.
        Column(
            Modifier.offset(g.randQuer, g.randHoch).size(g.innenB, g.innenH).padding(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Höhe der Karten in Hand und Paar.
            val kh = g.innenH * 0.24f
            Koepfe(s, app)
            // weight(1f) gives the middle all height left over by header, hand and action row.
            Mitte(s, app, regie, images, g, kh, Modifier.fillMaxWidth().weight(1f))
            Row(Modifier.align(Alignment.CenterHorizontally), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each hand card registers its position under its key; when that key is in
                // regie.versteckt, an empty slot of the same height keeps the row's layout stable.
                s.hand.forEachIndexed { i, k ->
                    val schluessel = Geo.schluesselHand(i)
                    val m = Modifier.merken(geo, schluessel)
                    if (schluessel in regie.versteckt) LeerPlatz(kh, modifier = m)
                    else KarteFace(
                        images, k, kh, hovered = app.focus == Target.Hand(i), glowing = i in s.gewaehlt,
                        glowColor = if (abwurf) Ink.bad else Ink.goldLight, modifier = m,
                    )
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Which buttons appear, and in which order, comes from app.board; the when over
                // ActionId is exhaustive, so a new action needs a label here.
                for (t in app.board.all.filterIsInstance<Target.Knopf>()) {
                    val text = when (t.id) {
                        ActionId.TAUSCHEN -> "Tauschen"
                        ActionId.FERTIG -> "Fertig"
                        ActionId.ABWERFEN -> "Abwerfen"
                    }
                    // Only the discard button lights up, and only while discard mode is on.
                    Schalter(text, app.focus == t, an = t.id == ActionId.ABWERFEN && abwurf, groesse = 14)
                }
                // The status text takes whatever width the buttons leave.
                Label(status(s, abwurf), 13.dp, Ink.dim, modifier = Modifier.weight(1f))
            }
        }
        // The full-size layer's window position is stored as geo.nullpunkt; being drawn last, the
        // flights lie above every other part of the table.
        Box(Modifier.fillMaxSize().onGloballyPositioned { geo.nullpunkt = it.positionInWindow() }) {
            FlugSchicht(regie.fluege, images, geo)
        }
    }
}

/** Kopfzeile: Verlauf, beide Spieler mit ihren Zahlen, Regeln. */
@Composable
private fun Koepfe(s: GameState, app: AppState) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Schalter("Verlauf", app.focus == Target.Kopf(0), groesse = 12)
        for (p in 0..1) {
            // Short lists from the server default to offline and 0 rather than throwing.
            val online = if (s.online.getOrElse(p) { false }) "online" else "offline"
            Label(
                "${s.name(p)} ($online) · Abstand ${s.abstand.getOrElse(p) { 0 }} · " +
                    "Fortschritt ${s.fortschritt.getOrElse(p) { 0 }} · Rest ${s.rest.getOrElse(p) { 0 }}",
                12.dp, Ink.figur[p], modifier = Modifier.weight(1f),
            )
        }
        Schalter("Regeln", app.focus == Target.Kopf(1), groesse = 12)
    }
}

/** Die Mitte: beide Auslagen, die verdeckte Hand des Gegners und das Paar. */
@Composable
private fun Mitte(s: GameState, app: AppState, regie: Regie, images: Map<String, ImageBitmap>, g: Geometrie, kh: Dp, modifier: Modifier) {
    val geo = regie.geo
    Box(modifier) {
        // Without flights seat 0 is drawn first; during flights regie.zuerst goes first and the
        // other seat after it, so the later one lies on top.
        val folge = if (regie.fluege.isEmpty()) listOf(0, 1) else listOf(regie.zuerst, 1 - regie.zuerst)
        // key(p) ties each Auslage, and its position callback, to its seat, so swapping the order
        // does not swap their state.
        for (p in folge) key(p) {
            // The own display sits top left, the opponent's top right, each 24 % of the inner
            // width.
            Auslage(s, p, g.innenB * 0.24f, geo, images, Modifier.align(if (p == s.you) Alignment.TopStart else Alignment.TopEnd))
        }
        Column(
            Modifier.align(Alignment.TopCenter),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                // One back per hidden opponent card, each with its own key so its position is
                // known.
                repeat(s.fremd) { i -> KarteRueck(g.innenH * 0.12f, modifier = Modifier.merken(geo, Geo.schluesselFremd(i))) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                for (k in 0..1) {
                    val m = Modifier.merken(geo, Geo.schluesselMitte(k))
                    val fokus = app.focus == Target.Paar(k)
                    // Beim Auslegen stehen die gewählten Handkarten in den beiden Plätzen.
                    val karte: Karte? = when {
                        // While laying out, slot k shows the hand card at index gewaehlt[k]; with
                        // fewer than k + 1 cards chosen it stays null and the slot empty.
                        s.legeIchAus -> s.gewaehlt.getOrNull(k)?.let { s.hand.getOrNull(it) }
                        k == 0 -> s.offen
                        else -> s.verdeckt
                    }
                    when {
                        // First match wins: hidden key, known face, a back in slot 1 when a pair
                        // lies but its hidden card is unknown, else an empty target; e.g. when
                        // choosing, offen shows its face and a null verdeckt shows a back.
                        Geo.schluesselMitte(k) in regie.versteckt -> LeerPlatz(kh, modifier = m)
                        karte != null -> KarteFace(images, karte, kh, hovered = fokus, modifier = m)
                        k == 1 && s.paar && !s.legeIchAus -> KarteRueck(kh, goldGlow = fokus, modifier = m)
                        else -> LeerPlatz(kh, ziel = fokus, modifier = m)
                    }
                }
            }
        }
    }
}

/** Die Auslage von Sitz [p]: gleiche Karten gestapelt, drei Spalten, jeder Stapel mit Anzahl und Wirkung. */
@Composable
private fun Auslage(s: GameState, p: Int, breite: Dp, geo: Geo, images: Map<String, ImageBitmap>, modifier: Modifier) {
    val luecke = 4.dp
    val lueckePx = with(LocalDensity.current) { luecke.toPx() }
    // Three cards and two 4 dp gaps fill breite: 200 dp gives (200 - 8) / 3 = 64 dp per card
    // width, and dividing by KARTE_SEITEN turns that width into a height.
    val hoehe = (breite - luecke * 2) / 3 / KARTE_SEITEN
    Column(
        modifier.width(breite).onGloballyPositioned { geo.merkeGitter(p, it, lueckePx) },
        verticalArrangement = Arrangement.spacedBy(luecke),
    ) {
        // Equal cards become one stack, and stacks fill rows of three; the last row may be
        // shorter.
        for (reihe in Zug.stapeln(s.auslageVon(p)).chunked(3)) {
            Row(horizontalArrangement = Arrangement.spacedBy(luecke)) {
                for (st in reihe) {
                    Box {
                        KarteFace(images, st.karte, hoehe)
                        val w = Zug.gilt(st.karte, st.n)
                        // Zug.gilt decides the effect for a stack of n cards; art 1 is drawn
                        // green, 2 red, anything else in the normal text colour.
                        val farbe = when (w.art) { 1 -> Ink.gruen; 2 -> Ink.bad; else -> Ink.text }
                        Label(
                            "${st.n}× ${w.text}", 11.dp, farbe,
                            modifier = Modifier.align(Alignment.BottomCenter).background(Ink.bg).padding(horizontal = 3.dp),
                        )
                    }
                }
            }
        }
    }
}

/** Wer am Zug ist und was zu tun ist, dazu Stapel und Runde. */
private fun status(s: GameState, abwurf: Boolean): String {
    // The first true condition wins: waiting beats everything, a finished round beats any turn,
    // and discard mode changes only the own laying-out hint; an unknown phase is shown as it
    // stands.
    val was = when {
        s.waiting -> "Warte auf den zweiten Spieler – Raumcode ${s.room}"
        s.vorbei -> "Die Runde ist vorbei"
        s.legeIchAus && abwurf -> "Wähle die Karte, die du abwirfst"
        s.legeIchAus -> "Du legst aus: wähle zwei Karten"
        s.waehleIch -> "Wirb eine der beiden Karten an"
        s.phase == Phase.AUSLEGEN -> "${s.name(s.aktiv)} legt aus"
        // The seat that did not lay out, 1 - aktiv, is the one choosing.
        s.phase == Phase.ANWERBEN -> "${s.name(1 - s.aktiv)} wirbt an"
        else -> s.phase
    }
    // For example "Du legst aus: wähle zwei Karten · Stapel 9 · Runde 1".
    return "$was · Stapel ${s.stapel} · Runde ${s.runde}"
}
