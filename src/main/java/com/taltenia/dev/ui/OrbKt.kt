/*
 * Draws two orb avatar styles and a radial-glow helper onto a Compose DrawScope, with every size a
 * multiple of p.r and every position offset from p.c. portal calls glow, then adds four dashed
 * counter-rotating rings, sixteen orbiting dots, a gradient body with blinking eyes and a tip, and
 * rising dots while p.state is Speaking. pixelCat clips to a circle, then paints a grid, the FOX
 * character map and a sweeping scan bar. It strokes the border after the clip.
 */
package com.taltenia.dev.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.lerp
import com.taltenia.dev.voice.VState
import kotlin.math.cos
import kotlin.math.sin

private fun DrawScope.portal(p: OrbParams) {
    val violet = DevColors.violet
    val cyan = DevColors.cyan
    glow(p, violet)
    repeat(4) { i ->
        val rr = p.r * (0.92f - i * 0.10f)
        // Even rings spin clockwise, odd rings counter-clockwise, inner rings faster
        rotate((i * 0.4f + 1f) * (p.t * 360f * (if (i % 2 == 0) 1f else -1f)), p.c) {
            drawCircle(
                color = (if (i % 2 == 0) cyan else violet).copy(alpha = 0.85f - i * 0.12f),
                radius = rr, center = p.c,
                style = Stroke(
                    width = p.r * (0.03f - i * 0.004f),
                    pathEffect = PathEffect.dashPathEffect(
                        floatArrayOf(p.r * 0.09f, p.r * 0.04f * (i + 1)), 0f),
                ),
            )
        }
    }
    repeat(16) { i ->
        val a = i * TWO_PI / 16f + p.t * TWO_PI * 0.3f
        drawCircle(
            Color.White.copy(alpha = 0.5f),
            radius = p.r * 0.008f,
            center = Offset(p.c.x + cos(a) * p.r * 0.97f, p.c.y + sin(a) * p.r * 0.97f),
        )
    }
    // Body radius grows with p.e: e=0 gives 0.25r and e=1 gives 0.28r.
    val br = p.r * (0.25f + p.e * 0.03f)
    drawCircle(
        Brush.radialGradient(
            listOf(Color.White, Color(0xFFE08AFF), violet),
            center = Offset(p.c.x - br * 0.3f, p.c.y - br * 0.3f),
            radius = br * 1.6f,
        ),
        radius = br, center = p.c,
    )
    // The eyes are skipped only when the fractional part of 4t exceeds 0.95, so they vanish for
    // the last 5% of each quarter unit of t.
    val blink = (p.t * 4f) % 1f > 0.95f
    if (!blink) {
        for (sgn in listOf(-1f, 1f)) {
            drawCircle(
                Color(0xFF2A0F5A), radius = br * 0.09f,
                center = Offset(p.c.x + sgn * br * 0.34f, p.c.y - br * 0.05f),
            )
        }
    }
    val tip = Path().apply {
        moveTo(p.c.x - br * 0.1f, p.c.y - br)
        quadraticBezierTo(p.c.x, p.c.y - br * 1.4f, p.c.x + br * 0.15f, p.c.y - br * 1.2f)
        quadraticBezierTo(p.c.x + br * 0.1f, p.c.y - br * 1.05f, p.c.x + br * 0.1f, p.c.y - br * 0.95f)
        close()
    }
    drawPath(tip, Color(0xFFF0B6FF))
    if (p.state == VState.Speaking) {
        repeat(3) { i ->
            val f = (p.ripple + i / 3f) % 1f
            drawCircle(
                Color(0xFFFF8CC6).copy(alpha = 1f - f),
                radius = p.r * 0.018f,
                center = Offset(p.c.x + (i - 1) * br * 0.9f, p.c.y - br * (1.2f + f * 0.8f)),
            )
        }
    }
}

/**
 * Each string is one row of a 16-column, 11-row map. '.' is left empty.
 */
private val FOX = listOf(
    ".K............K.",
    ".KO..........OK.",
    ".KOO..KnnK..OOK.",
    "..KOOKnnnnKOOK..",
    "..KOOOne.eOOOK..",
    "..KOOOneeeeOOK..",
    "..KOOOOKnnKOOK..",
    "...KOOOOOOOOK...",
    "...POOOOOOOOP...",
    "....POOOOOOP....",
    ".....PPPPPP.....",
)

private fun DrawScope.pixelCat(p: OrbParams) {
    val teal = Color(0xFF17D3B5)
    val path = Path().apply {
        addOval(Rect(p.c.x - p.r * 0.95f, p.c.y - p.r * 0.95f,
            p.c.x + p.r * 0.95f, p.c.y + p.r * 0.95f))
    }
    clipPath(path) {
        drawRect(
            Color(0xFF02100E), Offset(p.c.x - p.r, p.c.y - p.r),
            Size(p.r * 2f, p.r * 2f),
        )
        // With i from -9 to 9, nineteen lines in each direction span exactly -r to r.
        val step = p.r / 9f
        for (i in -9..9) {
            drawLine(teal.copy(alpha = 0.22f),
                Offset(p.c.x + i * step, p.c.y - p.r),
                Offset(p.c.x + i * step, p.c.y + p.r),
                strokeWidth = p.r * 0.005f)
            drawLine(teal.copy(alpha = 0.22f),
                Offset(p.c.x - p.r, p.c.y + i * step),
                Offset(p.c.x + p.r, p.c.y + i * step),
                strokeWidth = p.r * 0.005f)
        }
        // Fourteen cells span 1.35r. The map starts 7 cells left of and 6.2 cells above the
        // centre.
        val com = p.r * 1.35f / 14f
        val x0 = p.c.x - 7f * com
        val y0 = p.c.y - 6.2f * com
        val blink = (p.t * 3f) % 1f > 0.94f
        FOX.forEachIndexed { row, line ->
            line.forEachIndexed { col, ch ->
                if (ch == '.') return@forEachIndexed
                // 'e' = eye, 'n' = nose, anything else = fur shaded from top to bottom
                val color = when (ch) {
                    'e' -> if (blink) Color(0xFFB45A12) else teal
                    'n' -> teal
                    else -> lerp(Color(0xFFFFA52E), Color(0xFFC25E10), row / 11f)
                }
                drawRect(
                    color, Offset(x0 + col * com, y0 + row * com),
                    Size(com * 0.95f, com * 0.95f),
                )
            }
        }
        // The bar sweeps from -r to r twice per unit of t. For example, t=0.25 gives a fraction of
        // 0.5 and scanY 0.
        val scanY = (p.t * 2f % 1f) * p.r * 2f - p.r
        drawRect(
            teal.copy(alpha = 0.25f + p.e * 0.15f),
            Offset(p.c.x - p.r, p.c.y + scanY),
            Size(p.r * 2f, p.r * 0.06f),
        )
    }
    drawCircle(
        teal.copy(alpha = 0.9f), radius = p.r * 0.95f, center = p.c,
        style = Stroke(width = p.r * 0.025f),
    )
}

/**
 * The gradient radius equals the circle radius, so the colour fades to transparent exactly at the
 * edge.
 */
private fun DrawScope.roboGlow(c: Offset, rad: Float, color: Color, alpha: Float) {
    drawCircle(
        Brush.radialGradient(listOf(color.copy(alpha = alpha), Color.Transparent), c, rad),
        radius = rad, center = c,
    )
}
