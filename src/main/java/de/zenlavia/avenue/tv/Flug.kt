/*
 * Draws cards moving from one screen rectangle to another in a layer above the playing field.
 * FlugSchicht composes one keyed EineKarteFliegt per Flug. Each runs an Animatable from 0 to 1
 * after an optional delay, interpolating position and height between the two rectangles. With
 * dreht the card also turns 180° around the Y axis, showing its back first and its face after the
 * midpoint. Positions are shifted by geo.nullpunkt so the rectangles stored in Geo through merken
 * line up with this layer.
 */
package de.zenlavia.avenue.tv

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import de.zenlavia.avenue.core.Ink
import de.zenlavia.avenue.core.Karte
import de.zenlavia.avenue.core.KarteFace
import de.zenlavia.avenue.core.KarteRueck
import kotlinx.coroutines.delay

/**
 * Eine fliegende Karte von [von] nach [nach].
 */
data class Flug(
    val karte: Karte?,
    val von: Rect,
    val nach: Rect,
    val dreht: Boolean = false,
    val verzoegerung: Int = 0,
    val versteckt: String? = null,
)

/** Alle gerade fliegenden Karten – über dem ganzen Spielfeld. */
@Composable
fun FlugSchicht(fluege: List<Flug>, art: Map<String, ImageBitmap>, geo: Geo) {
    /**
     * Nothing is composed while no card is flying.
     */
    if (fluege.isEmpty()) return
    Box(Modifier.fillMaxSize()) {
        fluege.forEachIndexed { i, flug ->
            // Jeder Flug ist über Index, Start und Ziel gekeyt, damit ein neuer Flug frisch startet.
            key(i, flug.von, flug.nach) { EineKarteFliegt(flug, art, geo) }
        }
    }
}

@Composable
private fun EineKarteFliegt(flug: Flug, art: Map<String, ImageBitmap>, geo: Geo) {
    val density = LocalDensity.current
    val t = remember(flug) { Animatable(0f) }
    // Keyed on the Flug, so a changed Flug restarts at 0; snapTo resets a reused Animatable.
    LaunchedEffect(flug) {
        t.snapTo(0f)
        // verzoegerung is in milliseconds, as taken by delay.
        if (flug.verzoegerung > 0) delay(flug.verzoegerung.toLong())
        t.animateTo(1f, tween(Regie.FLUG_DAUER, easing = FastOutSlowInEasing))
    }

    val fortschritt = t.value
    // Ohne `dreht` gleitet die Karte nur – kein Flip.
    val gedreht = if (flug.dreht) fortschritt * 180f else 0f
    // Past 90° the card has turned edge-on, so the face takes over from the back.
    val zeigtVorne = !flug.dreht || gedreht > 90f

    // Linear interpolation: from left 100 to left 300 at progress 0.5 gives 200, minus
    // nullpunkt.x.
    val x = flug.von.left + (flug.nach.left - flug.von.left) * fortschritt - geo.nullpunkt.x
    val y = flug.von.top + (flug.nach.top - flug.von.top) * fortschritt - geo.nullpunkt.y
    // At least one pixel, so the card never gets a zero or negative size.
    val h = (flug.von.height + (flug.nach.height - flug.von.height) * fortschritt).coerceAtLeast(1f)

    Box(
        Modifier
            .offset(with(density) { x.toDp() }, with(density) { y.toDp() })
            .graphicsLayer {
                rotationY = if (flug.dreht) {
                    // After the midpoint 180° is subtracted so the face is not mirrored: progress
                    // 0.6 gives 108°, drawn as -72°, and progress 1 ends at 0°.
                    if (zeigtVorne) gedreht - 180f else gedreht
                } else 0f
                // Camera distance grows with screen density, keeping the flip's perspective
                // similar across displays.
                cameraDistance = 14f * this.density
            },
    ) {
        // A flight without a card always shows the back, even after turning.
        if (zeigtVorne && flug.karte != null) {
            KarteFace(art, flug.karte, with(density) { h.toDp() }, glowing = true, glowColor = Ink.goldLight)
        } else {
            KarteRueck(with(density) { h.toDp() })
        }
    }
}

/**
 * Merkt sich die Position eines Elements unter [schluessel] in der [Geo].
 */
fun Modifier.merken(geo: Geo, schluessel: String): Modifier =
    onGloballyPositioned { geo.merke(schluessel, it) }
