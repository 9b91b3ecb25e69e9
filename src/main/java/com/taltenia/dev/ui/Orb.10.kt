/*
 * Two private DrawScope extensions draw animated orb styles from a single OrbParams. p.c is the
 * centre and p.r is the scale for every offset and stroke width. p.t is a phase counted in cycles,
 * which TWO_PI turns into radians. p.e enlarges the petals and the band strokes. Each routine
 * calls glow first and then layers its shapes, since DrawScope paints in call order. Neither
 * routine keeps state, so each frame depends only on the params passed in.
 */
package com.taltenia.dev.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Kept as a Float so all the phase arithmetic stays in Float.
 */
private val TWO_PI = (2.0 * PI).toFloat()

// Draws stems rising from a root point, a five-petal flower at each stem tip and orbiting sparkles.
private fun DrawScope.bloom(p: OrbParams) {
    val teal = Color(0xFF2EE6C8)
    val petalA = Color(0xFFFFB347)
    val petalB = Color(0xFFFF6FA0)
    glow(p, teal)
    // Swings ±2% of p.r, twice per unit of p.t; the fifth flower sways 1.4 times as far as the
    // others.
    val sway = sin(p.t * TWO_PI * 2f) * p.r * 0.02f
    val stem = Offset(p.c.x, p.c.y + p.r * 0.75f)
    val flower = listOf(
        Offset(p.c.x - p.r * 0.48f + sway, p.c.y - p.r * 0.22f),
        Offset(p.c.x - p.r * 0.14f + sway, p.c.y - p.r * 0.62f),
        Offset(p.c.x + p.r * 0.20f + sway, p.c.y - p.r * 0.48f),
        Offset(p.c.x + p.r * 0.50f + sway, p.c.y - p.r * 0.10f),
        Offset(p.c.x + 1.4f * sway, p.c.y - p.r * 0.20f),
    )

    // Each stem is a cubic curve from the shared root below the centre. Its control points sit
    // straight above the root and straight below the tip, so the stem leaves and arrives
    // vertically.
    for (dot in flower) {
        val path = Path().apply {
            moveTo(stem.x, stem.y)
            cubicTo(stem.x, stem.y - p.r * 0.5f, dot.x, dot.y + p.r * 0.4f, dot.x, dot.y)
        }
        drawPath(path, teal.copy(alpha = 0.8f), style = Stroke(width = p.r * 0.014f, cap = StrokeCap.Round))
    }
    // Drawn after the stems so this thicker base covers where they meet.
    drawLine(
        teal.copy(alpha = 0.5f), stem, Offset(stem.x, stem.y - p.r * 0.35f),
        strokeWidth = p.r * 0.05f, cap = StrokeCap.Round,
    )

    // Later flowers are smaller: index 4 gets 0.19 − 0.048 = 0.142 p.r, and p.e = 1 enlarges each
    // by 8%.
    flower.forEachIndexed { i, dot ->
        val baseRadius = p.r * (0.19f - i * 0.012f)
        val petalRadius = baseRadius * (p.e * 0.08f + 1f)

        repeat(5) { petal ->
            val angle = petal * 72f + sin(p.t * TWO_PI + i) * 6f
            // The oval spans dot.y − petalRadius to dot.y, so its base touches the flower centre
            // and the rotation swings it around that point.
            withTransform({
                rotate(degrees = angle, pivot = dot)
            }) {
                drawOval(
                    brush = Brush.verticalGradient(
                        listOf(petalA, petalB),
                        startY = dot.y - petalRadius, endY = dot.y,
                    ),
                    topLeft = Offset(dot.x - 0.28f * petalRadius, dot.y - petalRadius),
                    size = Size(0.56f * petalRadius, petalRadius),
                )
            }
        }
        // Drawn after the petals to hide their overlapping bases.
        drawCircle(Color(0xFFFFF3C4), radius = petalRadius * 0.16f, center = dot)
    }

    repeat(12) { i ->
        val ang = i * 0.52f + p.t * TWO_PI
        // Ranges from 0.3 p.r to 0.9 p.r.
        val dist = p.r * (sin(i * 1.3f) * 0.3f + 0.6f)
        // Alpha runs from 0 to 0.8 and flickers four times per unit of p.t.
        val a = sin(p.t * TWO_PI * 4f + i) * 0.4f + 0.4f
        drawCircle(
            color = Color(0xFFFFC66E).copy(alpha = a),
            radius = p.r * 0.012f,
            center = Offset(
                p.c.x + cos(ang) * dist,
                p.c.y + sin(ang) * dist * 0.9f,
            ),
        )
    }
}

// Draws a rotating gold sphere with a dark counter-rotating band, a highlight arc and a rim.
private fun DrawScope.goldOrb(p: OrbParams) {
    val r = p.r * 0.86f
    glow(p, Color(0xFFFFB84D))
    // A half turn per unit of p.t.
    val swirlAngle = p.t * 360f * 0.5f
    withTransform({ rotate(degrees = swirlAngle, pivot = p.c) }) {
        drawCircle(
            brush = Brush.sweepGradient(
                listOf(
                    Color(0xFF2A1A04), Color(0xFFFFC85A), Color(0xFFFFF1C2),
                    Color(0xFFB8741A), Color(0xFF3A2606), Color(0xFFFFC85A),
                    Color(0xFF2A1A04),
                ),
                center = p.c,
            ),
            radius = r,
            center = p.c,
        )
    }
    // Darkens the sphere toward its edge.
    drawCircle(
        brush = Brush.radialGradient(
            listOf(Color.Transparent, Color(0x99000000)),
            center = p.c,
            radius = r,
        ),
        radius = r,
        center = p.c,
    )

    // Turns the opposite way at twice the swirl speed.
    val spin = -p.t * 360f
    withTransform({ rotate(degrees = spin, pivot = p.c) }) {
        // Two 120° arcs placed 180° apart leave two 60° gaps in the band.
        repeat(2) { i ->
            drawArc(
                color = Color(0xFF1A1006).copy(alpha = 0.75f),
                startAngle = i * 180f + 20f,
                sweepAngle = 120f,
                useCenter = false,
                topLeft = Offset(p.c.x - r * 0.62f, p.c.y - r * 0.62f),
                size = Size(r * 1.24f, 1.24f * r),
                style = Stroke(width = r * (p.e * 0.05f + 0.22f), cap = StrokeCap.Round),
            )
        }
    }
    // Sits outside any rotation, so the highlight stays upper-left while the sphere turns.
    drawArc(
        color = Color.White.copy(alpha = 0.55f),
        startAngle = 215f, sweepAngle = 45f, useCenter = false,
        topLeft = Offset(p.c.x - r * 0.9f, p.c.y - 0.9f * r),
        size = Size(r * 1.8f, 1.8f * r),
        style = Stroke(width = r * 0.04f, cap = StrokeCap.Round),
    )
    // The rim width scales with p.r rather than r.
    drawCircle(
        color = Color(0xFFFFE3A0).copy(alpha = 0.8f),
        radius = r, center = p.c,
        style = Stroke(width = p.r * 0.012f),
    )
}
