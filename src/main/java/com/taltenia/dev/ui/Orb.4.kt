/*
 * Draws two animated orb styles onto a Compose DrawScope from an OrbParams. ember paints rotating
 * rays, a gradient core and drifting sparks, and radar paints a disc with rings, a crosshair, a
 * rotating sweep, a ticked rim and blinking contacts. Both call glow first, so its output lies
 * beneath the rest, and every size is a multiple of orb.r around orb.c.
 */
package com.taltenia.dev.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Keeps one full turn as a Float, so the angle math stays in Float for cos and sin.
 */
private val TWO_PI = (PI * 2).toFloat()

private fun DrawScope.ember(orb: OrbParams) {
    val colorFire = Color(0xFFFFB347)
    glow(orb, colorFire)

    // marching rays
    val rays = 28
    for (index in 0 until rays) {
        // The rays are spaced evenly and all rotate together by orb.t·π. For example, ray 7 of 28
        // sits at π/2 when orb.t is 0.
        val angle = (index * TWO_PI) / rays + orb.t * TWO_PI * 0.5f
        // The sine term lies in 0..1, so the length runs from 0.10 to 0.20 of orb.r, plus
        // 0.16·orb.e. The index·1.3 phase keeps neighbouring rays out of step.
        val len = orb.r * (0.10f + 0.10f * (0.5f + 0.5f * sin(index * 1.3f + orb.t * TWO_PI * 5f)) + orb.e * 0.16f)
        // The rays start at 0.6·orb.r, just past the unscaled core edge at 0.56·orb.r.
        val startPt = Offset(
            orb.c.x + orb.r * 0.6f * cos(angle),
            orb.c.y + orb.r * 0.6f * sin(angle),
        )
        val endPt = Offset(
            orb.c.x + (orb.r * 0.6f + len) * cos(angle),
            orb.c.y + (orb.r * 0.6f + len) * sin(angle),
        )
        drawLine(
            color = colorFire.copy(alpha = 0.7f),
            start = startPt,
            end = endPt,
            strokeWidth = orb.r * 0.02f,
            cap = StrokeCap.Round,
        )
    }

    // core
    val scale = 1f + orb.e * 0.05f
    val coreRadius = orb.r * 0.56f * scale
    // Shifting the gradient centre up and left puts the light stops off-centre, as a highlight.
    val brush = Brush.radialGradient(
        colors = listOf(Color(0xFFFFF3C4), colorFire, DevColors.pink, Color(0xFF3A0A1E)),
        center = Offset(
            orb.c.x - coreRadius * 0.2f,
            orb.c.y - coreRadius * 0.25f,
        ),
        radius = coreRadius * 1.25f,
    )
    drawCircle(brush = brush, radius = coreRadius, center = orb.c)

    // rising sparks; each seed holds angle, phase and speed
    for (index in 0 until 24) {
        // This needs getStarSeeds to return at least 24 seeds, each with at least three values.
        val seed = getStarSeeds()[index]
        // Wraps into 0..1. For example, orb.t 0.5, speed 0.4 and phase 0.3 give 0.6 + 0.3 = 0.9.
        val progress = (orb.t * seed[2] * 3 + seed[1]) % 1f
        // Moves the spark from 0.62 to 1.0 of orb.r as its alpha fades to zero.
        val currentR = orb.r * (0.62f + 0.38f * progress)
        val pos = Offset(
            orb.c.x + cos(seed[0]) * currentR,
            orb.c.y + sin(seed[0]) * currentR,
        )
        drawCircle(
            color = colorFire.copy(alpha = 0.8f * (1f - progress)),
            radius = orb.r * 0.014f,
            center = pos,
        )
    }
}

private fun DrawScope.radar(orb: OrbParams) {
    val colorObj = DevColors.cyan
    glow(orb, colorObj)

    // With index 1..4, the rings fall at 0.225, 0.45, 0.675 and 0.9 of orb.r.
    val rOuter = orb.r * 0.9f

    // faint disc
    drawCircle(
        color = Color(0xCC03100A),
        radius = rOuter,
        center = orb.c,
    )

    // range rings
    for (index in 1..4) {
        drawCircle(
            color = colorObj.copy(alpha = 0.22f),
            radius = rOuter * index / 4,
            center = orb.c,
            style = Stroke(width = orb.r * 0.008f),
        )
    }

    // crosshair
    drawLine(
        color = colorObj.copy(alpha = 0.25f),
        start = Offset(orb.c.x - rOuter, orb.c.y),
        end = Offset(orb.c.x + rOuter, orb.c.y),
        strokeWidth = orb.r * 0.008f,
    )
    drawLine(
        color = colorObj.copy(alpha = 0.25f),
        start = Offset(orb.c.x, orb.c.y - rOuter),
        end = Offset(orb.c.x, orb.c.y + rOuter),
        strokeWidth = orb.r * 0.008f,
    )

    // sweep
    val sweepStart = orb.t * 360f * 3
    val canvas = drawContext.canvas
    val oldSize = drawContext.size
    // The rotation must reach only the sweep and its leading line. The finally block restores the
    // canvas and size even if drawing throws.
    canvas.save()
    try {
        // orb.t·1080 degrees means three full turns per unit of orb.t.
        drawContext.transform.rotate(sweepStart, orb.c)
        // The sweep gradient starts on the +x axis, so the 0.84–1 band covers about 302°–360°.
        // That is the end of the −70°..0° arc, brightening toward the line at 0°.
        val brushStops = arrayOf(
            0f to Color.Transparent,
            0.84f to Color.Transparent,
            1f to colorObj.copy(alpha = 0.55f),
        )
        val sweepBrush = Brush.sweepGradient(colorStops = brushStops, center = orb.c)
        drawArc(
            brush = sweepBrush,
            startAngle = -70f,
            sweepAngle = 70f,
            useCenter = true,
            topLeft = Offset(orb.c.x - rOuter, orb.c.y - rOuter),
            size = Size(orb.r * 1.8f, orb.r * 1.8f),
        )
        // leading edge line
        drawLine(
            color = colorObj.copy(alpha = 0.9f),
            start = orb.c,
            end = Offset(orb.c.x + rOuter, orb.c.y),
            strokeWidth = orb.r * 0.012f,
        )
    } finally {
        canvas.restore()
        drawContext.size = oldSize
    }

    // rim
    drawCircle(
        color = colorObj.copy(alpha = 0.85f),
        radius = orb.r * 0.93f,
        center = orb.c,
        style = Stroke(width = orb.r * 0.035f),
    )
    // rim ticks
    for (index in 0 until 24) {
        val angle = (index * TWO_PI) / 24
        val tickOuterR = orb.r * 0.93f
        // Ticks 0, 6, 12 and 18 fall on the quarter turns and are drawn longer.
        val tickInnerR = orb.r * if (index % 6 == 0) 0.83f else 0.88f
        drawLine(
            color = colorObj.copy(alpha = 0.6f),
            start = Offset(orb.c.x + cos(angle) * tickOuterR, orb.c.y + sin(angle) * tickOuterR),
            end = Offset(orb.c.x + cos(angle) * tickInnerR, orb.c.y + sin(angle) * tickInnerR),
            strokeWidth = orb.r * 0.01f,
        )
    }

    // contacts
    val contacts = listOf(0.9f to 0.45f, 2.4f to 0.7f, 4.1f to 0.3f, 5.3f to 0.62f)
    // Each pair holds an angle in radians and a distance as a fraction of orb.r. The angle also
    // offsets the blink phase.
    for (contact in contacts) {
        val blinkIntensity = 0.5f + 0.5f * sin(orb.t * TWO_PI * 6f + contact.first)
        val blipColor = Color(0xFFFFB84D).copy(alpha = blinkIntensity)
        // The blips grow with orb.e.
        val blipR = (1f + orb.e) * (orb.r * 0.03f)
        val pos = Offset(
            orb.c.x + cos(contact.first) * orb.r * contact.second,
            orb.c.y + sin(contact.first) * orb.r * contact.second,
        )
        drawCircle(color = blipColor, radius = blipR, center = pos)
    }
}
