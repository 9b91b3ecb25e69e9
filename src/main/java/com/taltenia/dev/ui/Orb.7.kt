/*
 * Draws two animated orb styles onto a DrawScope from layered circles, paths and gradients, with
 * every size a multiple of p.r and every position an offset from p.c. Each style first calls glow,
 * and nature ends with ripples, so later shapes paint over earlier ones. p.t feeds sin, cos and a
 * modulo to drive the swaying, blinking and orbiting.
 */
package com.taltenia.dev.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import kotlin.math.cos
import kotlin.math.sin

private val TWO_PI = (2 * Math.PI).toFloat()

private fun DrawScope.nature(p: OrbParams) {
    val h = p.e
    val water = Color(0xFF34D399)
    val waterDeep = Color(0xFF166534)
    glow(p, water)

    // Shaded main sphere.
    val poolR = p.r * (0.62f + h * 0.03f)
    drawCircle(
        Brush.radialGradient(
            listOf(Color(0xFFBBF7D0), water, waterDeep),
            center = Offset(p.c.x - poolR * 0.3f, p.c.y - poolR * 0.35f),
            radius = poolR * 1.6f
        ),
        poolR, p.c
    )

    // Eight leaves fanned around the centre, each swaying a little.
    for (i in 0 until 8) {
        // Leaf i rests at i * 45 degrees and swings up to 6 degrees either way. Adding i staggers
        // each leaf's phase, and one full swing takes a change of 1 in p.t.
        val deg = i * 45f + sin(p.t * TWO_PI + i) * 6f
        rotate(deg, p.c) {
            val grow = p.r * 0.05f * h
            val leaf = Path().apply {
                // Each leaf is built pointing straight up, and rotate turns it into place. Its
                // base sits just inside the sphere edge, at 0.95 poolR, so it grows from the
                // sphere with no gap, while its tip reaches 0.96 p.r. grow pushes both control
                // points outward, widening the leaf as p.e rises.
                moveTo(p.c.x, p.c.y - poolR * 0.95f)
                quadraticBezierTo(p.c.x + p.r * 0.16f, p.c.y - p.r * 0.78f - grow, p.c.x, p.c.y - p.r * 0.96f)
                quadraticBezierTo(p.c.x - p.r * 0.16f, p.c.y - p.r * 0.78f - grow, p.c.x, p.c.y - poolR * 0.95f)
                close()
            }
            drawPath(
                leaf,
                Brush.verticalGradient(listOf(Color(0xFF86EFAC), Color(0xFF15803D)), p.c.y - p.r, p.c.y - poolR)
            )
        }
    }
    // Highlight on the sphere.
    val discC = Offset(p.c.x - poolR * 0.35f, p.c.y - poolR * 0.4f)
    // Sits near the sphere gradient's bright centre, up and left of p.c.
    drawCircle(Color.White.copy(alpha = 0.35f), poolR * 0.12f, discC)
    ripples(p, water)
}

private fun DrawScope.terrarium(p: OrbParams) {
    val glass = Color(0xFFE9B44C)
    val water = DevColors.cyan
    glow(p, glass)

    // A rounded glass tank.
    val w = p.r * 0.95f
    // The gradient runs from p.c out to w, the same radius as the circle, so it spans the whole
    // tank.
    drawCircle(Brush.radialGradient(listOf(Color(0x22FFFFFF), Color(0x113A6EA5), Color(0x55BFE6FF)), p.c, w), w, p.c)
    drawCircle(
        Color.White.copy(alpha = 0.35f), w, p.c,
        style = Stroke(width = p.r * 0.015f)
    )

    // 4 shelves; higher shelves hold fewer pets.
    val shelves = 4
    for (s in 0 until shelves) {
        val sw = p.r * (1.15f - s * 0.22f)
        val sh = p.r * 0.2f
        val sx = p.c.x - sw / 2f
        // Each shelf rises by 0.2 p.r, exactly its height sh, so the shelves stack edge to edge.
        // Each is also 0.22 p.r narrower, from 1.15 p.r at the bottom to 0.49 p.r on top.
        val sy = p.c.y + p.r * 0.42f - s * p.r * 0.2f
        drawRoundRect(
            Brush.verticalGradient(listOf(Color(0xFF8A6A2E), Color(0xFF2A2013)), sy, sy + sh),
            Offset(sx, sy), Size(sw, sh),
            CornerRadius(p.r * 0.04f)
        )
        // Stroked after the fill on the same rect, so the outline stays on top.
        drawRoundRect(glass.copy(alpha = 0.7f), Offset(sx, sy), Size(sw, sh), CornerRadius(p.r * 0.04f), style = Stroke(p.r * 0.008f))
        // Pets: dots that light up in a moving pattern.
        val count = (3 - s) + 3
        for (n in 0 until count) {
            // Splits the shelf into count + 1 equal gaps, so no dot touches an end.
            val px = sx + (n + 1f) * sw / (count + 1f)
            // A dot is lit for 1.4 of every 3 units, just under half the time, and the cycle
            // repeats each 0.5 of p.t. Adding n and s shifts neighbouring dots, so the lit ones
            // seem to travel.
            val hop = ((p.t * 6f + n + s) % 3f) < 1.4f
            val col = if (hop) water else glass
            drawCircle(col.copy(alpha = if (hop) 0.95f else 0.5f), p.r * 0.014f, Offset(px, sy + sh / 2f))
        }
    }
    // Glowing crystal in the middle.
    drawCircle(
        Brush.radialGradient(listOf(water.copy(alpha = 0.6f), Color.Transparent), center = Offset(p.c.x, p.c.y), radius = p.r * (0.2f + p.e * 0.04f) * 2.2f),
        p.r * (0.2f + p.e * 0.04f) * 2.2f, p.c
    )
    // The glow above repeats this expression times 2.2. With p.e = 1, oR is 0.24 p.r and the glow
    // reaches 0.528 p.r.
    val oR = p.r * (0.2f + p.e * 0.04f)
    drawPath(
        Path().apply {
            // Kite shape: the top is 1.2 oR above centre, the bottom 0.9 oR below, and the sides
            // 0.7 oR out at 0.1 oR above centre.
            moveTo(p.c.x, p.c.y - oR * 1.2f)
            lineTo(p.c.x + oR * 0.7f, p.c.y - oR * 0.1f)
            lineTo(p.c.x, p.c.y + oR * 0.9f)
            lineTo(p.c.x - oR * 0.7f, p.c.y - oR * 0.1f)
            close()
        },
        Brush.verticalGradient(listOf(Color(0xFFE7FFFF), water), p.c.y - oR, p.c.y + oR)
    )
    // Three sparkles orbiting the crystal.
    for (k in 0 until 3) {
        // The sparkles turn 1, 1.3 and 1.6 times per unit of p.t, starting 2.1 radians apart. They
        // follow an ellipse 0.72 p.r wide and 0.3 p.r tall, centred 0.1 p.r above p.c.
        val a = p.t * TWO_PI * (1f + k * 0.3f) + k * 2.1f
        drawCircle(Color.White.copy(alpha = 0.85f), p.r * 0.017f, Offset(p.c.x + cos(a) * p.r * 0.72f, p.c.y + sin(a) * p.r * 0.3f - p.r * 0.1f))
    }
    // Highlight arc on the glass.
    drawArc(
        Color.White.copy(alpha = 0.5f), 200f, 50f, false,
        Offset(p.c.x - p.r * 0.85f, p.c.y - p.r * 0.85f), Size(p.r * 1.7f, p.r * 1.7f),
        style = Stroke(width = p.r * 0.03f, cap = StrokeCap.Round)
    )
}
