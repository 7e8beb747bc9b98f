package de.zenlavia.avenue.core

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.graphics.vector.toPath
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Proportionen der Figur und der Karten. */
private const val FIG_W = 30f
private const val FIG_H = 40f
const val KARTE_SEITEN = 0.75f

/** Pfaddaten der Figur im 30×40-Raster. */
private const val KRONE = "M9.7 11.6V7.1a5.3 5.3 0 0 1 10.6 0v4.5z"
private const val MANTEL = "M15 21c4.8 0 8 2.9 8.5 7.5l1.1 9.6H5.4l1.1-9.6C7 23.9 10.2 21 15 21z"
private const val NASE = "M18.4 15.2l4.4 1.9-4.4 1.9z"

/** Textstil aus Größe, Farbe und Gewicht. */
private fun style(size: Float, color: Color, weight: FontWeight): TextStyle =
    TextStyle(color = color, fontSize = size.sp, fontWeight = weight)

/** Text-Label auf Basis von BasicText mit eigenem Stil. */
@Composable
fun Label(
    text: String,
    textSize: Dp = 14.dp,
    color: Color = Ink.text,
    weight: FontWeight = FontWeight.Normal,
    textAlign: TextAlign = TextAlign.Start,
    modifier: Modifier = Modifier,
    maxLines: Int = Int.MAX_VALUE,
) {
    // The Dp's numeric value is used as sp, so 14.dp gives 14.sp.
    BasicText(
        text = text,
        modifier = modifier,
        style = style(textSize.value, color, weight).copy(textAlign = textAlign),
        maxLines = maxLines,
    )
}

/**
 * The card glow, drawn behind the content: a border glow that spreads out from the card and fades out.
 * `strength` scales the brightness of the outer rim and the inner ring.
 */
fun Modifier.halo(color: Color, strength: Float, radius: Dp): Modifier = this.drawBehind {
    val r = radius.toPx()
    // The glow reaches 5 % of the card height beyond its edge, e.g. 10 px for a 200 px card.
    val spread = size.height * 0.05f
    // Outer rim — gradient steps fading toward the outside.
    val steps = 16
    // Rings go from the outermost (t = 1, alpha 0) inward, so brighter inner rings paint over
    // fainter outer ones. With strength 1 the innermost (t = 1/16) gets alpha ≈ 0.7 × 0.879 ≈
    // 0.62.
    for (i in steps downTo 1) {
        val t = i / steps.toFloat()
        val off = spread * t
        val a = 0.7f * strength * (1f - t) * (1f - t)
        drawRoundRect(
            color = color.copy(alpha = a),
            topLeft = Offset(-off, -off),
            size = Size(size.width + off * 2, size.height + off * 2),
            cornerRadius = CornerRadius(r + off),
            style = Stroke(width = spread / steps * 2.4f),
        )
    }
    // Inner anchor ring.
    val inner = size.height * 0.013f
    // Alpha runs from 0.7 at strength 0 to 1.0 at strength 1, so the ring stays visible even at
    // the low end of the pulse.
    drawRoundRect(
        color = color.copy(alpha = 0.7f + 0.3f * strength),
        topLeft = Offset(-inner, -inner),
        size = Size(size.width + inner * 2, size.height + inner * 2),
        cornerRadius = CornerRadius(r + inner),
        style = Stroke(width = inner * 1.7f),
    )
}

/**
 * Gold ring just outside the element while [active] — a border only, no fill.
 */
fun Modifier.ringed(active: Boolean, radius: Dp): Modifier = this.drawBehind {
    if (!active) return@drawBehind
    val r = radius.toPx()
    val bw = 3.dp.toPx()
    // The stroke is centred on a rect offset by bw, so with bw = 3 dp the ring covers 1.5 dp to
    // 4.5 dp outside the element.
    drawRoundRect(
        color = Ink.goldLight,
        topLeft = Offset(-bw, -bw),
        size = Size(size.width + bw * 2, size.height + bw * 2),
        cornerRadius = CornerRadius(r + bw),
        style = Stroke(width = bw),
    )
}

/** Karte, offen (Gesicht). `hovered` lässt sie leicht wachsen; `hovered` oder `glowing` lassen sie leuchten. */
@Composable
fun KarteFace(
    art: Map<String, ImageBitmap>,
    karte: Karte?,
    hoehe: Dp,
    hovered: Boolean = false,
    glowing: Boolean = false,
    glowColor: Color = Ink.goldLight,
    modifier: Modifier = Modifier,
) {
    // Width is 0.75 of the height. For hoehe 120 dp that gives 90 dp wide with a 6.6 dp corner.
    val w = hoehe * KARTE_SEITEN
    val corner = hoehe * 0.055f
    // A null karte or a missing art key leaves only the background colour.
    val img = karte?.let { art[it.bild] }
    val scale by animateFloatAsState(if (hovered) 1f + 0.05f else 1f, label = "karte")
    val lit = hovered || glowing
    // Continuous fade in/out — hover and trigger both pulsate.
    val pulse by rememberInfiniteTransition(label = "schein").animateFloat(
        initialValue = 0.42f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(900), RepeatMode.Reverse),
        label = "schein",
    )
    // graphicsLayer scales only when drawing; the layout size stays unchanged.
    val basis = modifier.graphicsLayer { scaleX = scale; scaleY = scale }.size(w, hoehe)
    // Hover pulses at full strength (0.42↔1.0); trigger pulses at 70 % of it.
    val mitGlow = if (lit) basis.halo(glowColor, if (!hovered) pulse * 0.7f else pulse, corner) else basis
    // The halo sits before clip, so the glow drawn outside the card bounds is not cut off.
    Box(
        modifier = mitGlow
            .clip(RoundedCornerShape(corner))
            .background(Ink.bg),
        contentAlignment = Alignment.Center,
    ) {
        if (img != null) {
            Image(img, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
    }
}

/** Karte, verdeckt (Rückseite): dunkles Streifenmuster mit Rahmen. */
@Composable
fun KarteRueck(hoehe: Dp, goldGlow: Boolean = false, modifier: Modifier = Modifier) {
    val w = hoehe * KARTE_SEITEN
    val corner = hoehe * 0.055f
    Box(
        modifier = modifier.then(if (goldGlow) Modifier.halo(Ink.goldLight, 1f, corner) else Modifier).size(w, hoehe).clip(RoundedCornerShape(corner))
            .background(Color(0xFF0E2820))
            .drawBehind {
                // diagonale Textur
                val step = size.height * 0.075f
                // Starting one height left of the card and stopping one height past it makes the
                // 45° stripes cover both corners. Stripe and gap are each one step wide.
                var x = -size.height
                while (x < size.width + size.height) {
                    drawLine(Color(0xFF123024), Offset(x, size.height), Offset(x + size.height, 0f), strokeWidth = step)
                    x += step * 2
                }
            }
            .border(hoehe * 0.012f, Color(0xFF2F5A44), RoundedCornerShape(corner)),
        contentAlignment = Alignment.Center,
    ) {
        Label(
            text = "AGENT\nAVENUE",
            textSize = hoehe * 0.075f,
            color = Color(0xFF7FD3A6),
            weight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
    }
}

/** Leerer Kartenplatz mit Rahmen; `ziel` hebt ihn mit einem goldenen Ring hervor. */
@Composable
fun LeerPlatz(hoehe: Dp, ziel: Boolean = false, modifier: Modifier = Modifier) {
    val w = hoehe * KARTE_SEITEN
    val corner = hoehe * 0.055f
    // The ring comes before clip; otherwise the ring, drawn outside the bounds, would be clipped
    // away.
    Box(
        modifier = modifier.size(w, hoehe).ringed(ziel, corner).clip(RoundedCornerShape(corner)).background(Color(0xB3050C14)).border(2.dp, Color(0x4DFFFFFF), RoundedCornerShape(corner)),
    )
}

/** Spielfigur (30×40-Raster), Blick nach rechts; [mirrored] spiegelt sie horizontal. Gefüllt + Kontur. */
@Composable
fun Figur(color: Color, hoehe: Dp, mirrored: Boolean = false, modifier: Modifier = Modifier) {
    // Parse the path data once, reuse on every recomposition.
    val mantel = remember { PathParser().parsePathString(MANTEL).toPath() }
    val nase = remember { PathParser().parsePathString(NASE).toPath() }
    val krone = remember { PathParser().parsePathString(KRONE).toPath() }
    val breite = hoehe * (FIG_W / FIG_H)
    Canvas(modifier = modifier.size(breite, hoehe)) {
        // Maps the 30×40 grid to pixels, e.g. an 80 px height gives s = 2. Stroke widths of 2 then
        // become 4 px.
        val s = size.height / FIG_H
        // Manual save/restore around each transform, restoring the draw size as well.
        val mitte = Offset(FIG_W / 2f, FIG_H / 2f)
        // canvas.restore only undoes the matrix, so the draw size is put back by hand. finally
        // keeps save and restore balanced if drawing throws.
        val groesse = drawContext.size
        drawContext.canvas.save()
        try {
            drawContext.transform.scale(s, s, Offset.Zero)
            if (mirrored) {
                val groesseInnen = drawContext.size
                drawContext.canvas.save()
                try {
                    // The pivot is the grid centre (15, 20) in grid units, because this scale
                    // applies after the s scale. Mirroring keeps the figure in place.
                    drawContext.transform.scale(-1f, 1f, mitte)
                    figurZeichnen(mantel, nase, krone, color)
                } finally {
                    drawContext.canvas.restore()
                    drawContext.size = groesseInnen
                }
            } else {
                figurZeichnen(mantel, nase, krone, color)
            }
        } finally {
            drawContext.canvas.restore()
            drawContext.size = groesse
        }
    }
}

/**
 * Parts are drawn back to front: coat, nose, head, crown, brim. The background-coloured outline
 * separates overlapping parts.
 */
private fun DrawScope.figurZeichnen(mantel: Path, nase: Path, krone: Path, farbe: Color) {
    // Jeder Teil: Füllung in der Figurfarbe, Kontur in der Hintergrundfarbe.
    figurTeil(mantel, farbe)
    figurTeil(nase, farbe)
    val kopfC = Offset(15f, 17.1f)
    drawCircle(farbe, radius = 10f * 0.44f, center = kopfC)
    drawCircle(Ink.bg, radius = 10f * 0.44f, center = kopfC, style = Stroke(width = 2f))
    figurTeil(krone, farbe)
    // The brim spans x 3.6 to 26.4 and y 9.2 to 14.2, so it covers the crown's lower edge at y
    // 11.6.
    drawOval(farbe, topLeft = Offset(15f - 22.8f / 2f, 9.2f), size = Size(22.8f, 5f))
    drawOval(Ink.bg, topLeft = Offset(15f - 22.8f / 2f, 9.2f), size = Size(22.8f, 5f), style = Stroke(width = 2f))
}

/** Figur-Teil als Pfad: Füllung + Kontur. */
private fun DrawScope.figurTeil(p: Path, farbe: Color) {
    // Fill comes first so the outline stays on top.
    drawPath(p, color = farbe)
    drawPath(p, color = Ink.bg, style = Stroke(width = 2f))
}
