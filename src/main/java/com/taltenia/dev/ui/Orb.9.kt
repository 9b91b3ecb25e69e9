/*
 * Draws two private orb styles onto a Compose DrawScope from one OrbParams value: a red swirling
 * vortex with white rings and a black disc, and a chip-and-diamond stack with a hovering glowing
 * sphere. Shapes are painted in call order, so later ones cover earlier ones. Sizes and strokes
 * are multiples of p.r, and motion comes from sin of p.t.
 */
package com.taltenia.dev.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * A full turn in radians as a Float, which keeps the angle math in Float.
 */
private const val TWO_PI = 2f * PI.toFloat()

private fun DrawScope.vortex(p: OrbParams) {
    // base glow
    drawCircle(
        Brush.radialGradient(
            listOf(
                Color(0xFFFF2D3D).copy(alpha = 0.35f + 0.2f * p.e),
                Color.Transparent
            ),
            center = p.c, radius = p.r
        ),
        radius = p.r, center = p.c
    )
    // swirl streaks
    val lines = 140
    // Start angles are spaced 2π/140 apart and shifted by p.t·π, so the swirl turns half a
    // revolution for each unit of p.t.
    repeat(lines) { i ->
        val a0 = (i * TWO_PI / lines) + p.t * TWO_PI * 0.5f
        // sin(i·1.7) keeps the inner radius between 0.41 and 0.51 of p.r.
        val rIn = p.r * (0.46f + (sin(i * 1.7f) * 0.05f))
        // (i·7)%5 cycles through 0..4, which gives rOut from 0.96 down to 0.88 of p.r. For
        // example, i=1 gives 2 and rOut=0.92·p.r.
        val rOut = p.r * (0.96f - ((i * 7) % 5) * 0.10f / 5f)
        val path = Path().apply {
            moveTo(p.c.x + cos(a0) * rIn, p.c.y + sin(a0) * rIn)
            val ctrlR = (rIn + rOut) / 2f
            // The control point sits 0.55 rad ahead and the end 1.1 rad ahead, so every streak
            // bends the same way.
            quadraticBezierTo(
                p.c.x + cos(a0 + 0.55f) * ctrlR,
                p.c.y + sin(a0 + 0.55f) * ctrlR,
                p.c.x + cos(a0 + 1.1f) * rOut,
                p.c.y + sin(a0 + 1.1f) * rOut
            )
        }
        drawPath(
            path, Color(0xFFFF2D3D).copy(alpha = 0.3f),
            style = Stroke(width = p.r * 0.006f)
        )
    }
    // white rings
    repeat(4) { k ->
        val rr = p.r * (0.5f + k * 0.012f)
        // Ring k=0 has alpha 0.48 and stroke 0.07·p.r. Ring k=3 drops to alpha 0.18 and stroke
        // 0.025·p.r.
        drawCircle(
            Color.White.copy(alpha = 0.18f + (3 - k) * 0.1f),
            radius = rr, center = p.c,
            style = Stroke(width = p.r * (0.07f - k * 0.015f))
        )
    }
    // dark iris
    drawCircle(
        Color.Black, radius = p.r * (0.43f - p.e * 0.02f), center = p.c
    )
}

/**
 * Fills a rhombus of width w and height h around c, then strokes the same path so the outline
 * stays on top.
 */
private fun DrawScope.diamond(c: Offset, w: Float, h: Float, fill: Color, line: Color, sw: Float) {
    val path = Path().apply {
        moveTo(c.x, c.y - h / 2); lineTo(c.x + w / 2, c.y); lineTo(c.x, c.y + h / 2); lineTo(
        c.x - w / 2,
        c.y
    ); close()
    }
    drawPath(path, fill)
    drawPath(path, line, style = Stroke(width = sw))
}

private fun DrawScope.chipCube(p: OrbParams) {
    val c1 = DevColors.cyan
    val c2 = DevColors.violet
    val base = Offset(p.c.x, p.c.y + p.r * 0.30f)

    // chip body columns
    listOf(-1f, 1f).forEach { sgn ->
        val x = p.c.x + p.r * sgn * 0.34f
        // The fill and the outline share one rect, centred 0.34·p.r left or right.
        drawRect(
            c1.copy(alpha = 0.12f),
            topLeft = Offset(x - p.r * 0.17f, p.c.y - p.r * 0.62f),
            size = androidx.compose.ui.geometry.Size(p.r * 0.34f, p.r * 0.55f)
        )
        drawRect(
            c1.copy(alpha = 0.6f),
            topLeft = Offset(x - p.r * 0.17f, p.c.y - p.r * 0.62f),
            size = androidx.compose.ui.geometry.Size(p.r * 0.34f, p.r * 0.55f),
            style = Stroke(width = p.r * 0.006f)
        )
        // micro lines
        repeat(5) { k ->
            val ly = p.c.y - p.r * 0.56f + k * p.r * 0.10f
            // k%3 varies the line lengths: 0.16, 0.21 and 0.26 of p.r.
            drawLine(
                c1.copy(alpha = 0.5f),
                start = Offset(x - p.r * 0.12f, ly),
                end = Offset(x + (p.r * (0.04f + (k % 3) * 0.05f)), ly),
                strokeWidth = p.r * 0.005f
            )
        }
    }
    // diamond powerband (stacked)
    for (i in 4 downTo 0) {
        // Counting down draws the widest band (i=0) last and on top. The band at i=4 is 0.7·p.r
        // wide and 0.28·p.r lower.
        val w = p.r * (1.5f - i * 0.20f)
        val yy = base.y + i * p.r * 0.07f
        diamond(
            Offset(base.x, yy), w, w * 0.42f,
            Color(0xFF0A1030).copy(alpha = 0.85f),
            (if (i % 2 == 0) c2 else c1).copy(alpha = 0.9f),
            p.r * 0.01f
        )
    }
    // top gem
    diamond(
        Offset(base.x, base.y - p.r * 0.02f), p.r * 0.6f, p.r * 0.26f,
        c2.copy(alpha = 0.25f), c1, p.r * 0.012f
    )
    // floating core
    val hover = sin(p.t * TWO_PI * 3f) * p.r * 0.02f * (1f + p.e)
    // Three cycles per unit of p.t, with amplitude 0.02·p.r scaled by 1+p.e.
    val oc = Offset(p.c.x, p.c.y - p.r * 0.06f + hover)
    drawCircle(
        Brush.radialGradient(
            listOf(c1.copy(alpha = 0.5f), Color.Transparent),
            center = oc, radius = p.r * 0.45f
        ), radius = p.r * 0.45f, center = oc
    )
    // Moving the gradient centre up and left puts the light spot off-centre.
    drawCircle(
        Brush.radialGradient(
            listOf(Color(0xFFE9F6FF), c1, c2),
            center = Offset(oc.x - p.r * 0.05f, oc.y - p.r * 0.06f), radius = p.r * 0.22f
        ),
        radius = p.r * (0.19f + p.e * 0.02f), center = oc
    )
}
