/*
 * Draws three alternative animated orb styles onto a DrawScope, all driven by one OrbParams: its c
 * field is used as the centre, r as the size scale, t as the animation phase and e as an amplitude
 * boost. Each style first calls the shared glow and ripples helpers, then layers its own fills,
 * strokes and highlights in back-to-front order. The prism style builds hexagons through
 * prismPoly. The stars style reads starSeeds, a lazily built list computed once and reused every
 * frame. The liquid style traces its own wobbling outline.
 */
package com.taltenia.dev.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import kotlin.math.cos
import kotlin.math.sin

private fun DrawScope.prism(p: OrbParams) {
    val c = p.c
    glow(p, DevColors.cyan)
    ripples(p, DevColors.pink)
    val sides = 6
    // Every increase of 1 in p.t turns the outer hexagon 1.5 full turns; the inner hexagon uses
    // -1.3 times this, so it spins the other way, faster.
    val rot = p.t * TWO_PI * 1.5f
    // With p.e = 1 the outer radius grows 5%, to p.r * 0.693.
    val rBig = p.r * 0.66f * (1f + p.e * 0.05f)
    // The fill and its outline each rebuild the same polygon, so both always share the same
    // vertices.
    drawPath(prismPoly(sides, p, rBig, rot), Brush.linearGradient(
        listOf(DevColors.violet.copy(alpha = 0.6f), DevColors.cyan.copy(alpha = 0.35f)),
        start = Offset(c.x - rBig, c.y - rBig), end = Offset(c.x + rBig, c.y + rBig)))
    drawPath(prismPoly(sides, p, rBig, rot), Color.White.copy(alpha = 0.7f),
        style = Stroke(width = p.r * 0.018f))
    val rIn = rBig * 0.55f
    drawPath(prismPoly(sides, p, rIn, -rot * 1.3f), Color.White.copy(alpha = 0.22f))
    drawPath(prismPoly(sides, p, rIn, -rot * 1.3f), DevColors.pink.copy(alpha = 0.9f),
        style = Stroke(width = p.r * 0.014f))
    // Spokes use the same angle formula as prismPoly, so each one ends exactly on an outer vertex.
    for (i in 0 until sides) {
        val a = i * TWO_PI / sides + rot
        drawLine(Color.White.copy(alpha = 0.35f), start = c,
            end = Offset(c.x + cos(a) * rBig, c.y + sin(a) * rBig),
            strokeWidth = p.r * 0.010f)
    }
    drawCircle(
        Brush.radialGradient(listOf(Color.White.copy(alpha = 0.9f), Color.Transparent),
            center = c, radius = rBig * 0.35f), radius = rBig * 0.35f, center = c)
}

/**
 * Places the sides vertices evenly on a circle of radius rad around p.c, starting at angle rot,
 * and closes the path back to the first vertex.
 */
private fun prismPoly(sides: Int, p: OrbParams, rad: Float, rot: Float): Path {
    val path = Path()
    for (i in 0 until sides) {
        val a = i * TWO_PI / sides + rot
        val x = p.c.x + cos(a) * rad
        val y = p.c.y + sin(a) * rad
        if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    path.close()
    return path
}

/** Deterministic star field: same seeds every frame, twinkling via sine + rotation. */
private val starSeeds: List<FloatArray> by lazy {
    buildList {
        // [angle, radius01, speed, size] from a tiny LCG so it is stable across frames.
        var s = 42
        // The multiply may wrap around Int; masking with 0x7fffffff keeps s non-negative, so s %
        // 10000 gives 0..9999 and rnd returns a value in [0, 0.9999].
        fun rnd(): Float { s = (s * 1103515245 + 12345) and 0x7fffffff; return (s % 10000) / 10000f }
        // This gives 24 seeds, with radius fraction in [0.15, 1) and size factor in [0.006, 0.02).
        repeat(24) { add(floatArrayOf(rnd() * TWO_PI, 0.15f + rnd() * 0.85f, rnd(), 0.006f + rnd() * 0.014f)) }
    }
}

private fun DrawScope.stars(p: OrbParams) {
    val c = p.c
    glow(p, DevColors.violet)
    ripples(p, DevColors.cyan)
    // Galaxy disc.
    val disc = p.r * 0.66f
    drawCircle(
        Brush.radialGradient(listOf(Color(0xFF2A1F5C), Color(0xFF07050F)), center = c, radius = disc),
        radius = disc, center = c)
    // Rotating sweep-gradient ring.
    rotate(p.t * 360f * 2f, pivot = c) {
        drawArc(
            Brush.sweepGradient(listOf(Color.Transparent, DevColors.pink.copy(alpha = 0.8f), Color.Transparent), c),
            startAngle = 0f, sweepAngle = 360f, useCenter = false,
            topLeft = Offset(c.x - disc * 0.7f, c.y - disc * 0.7f),
            size = Size(disc * 1.4f, disc * 1.4f),
            style = Stroke(width = disc * 0.12f * (1f + p.e)))
    }
    // Twinkling stars.
    for (seed in starSeeds) {
        // Each star orbits at its own seed speed, and a higher p.e speeds up every orbit by the
        // same factor.
        val a = seed[0] + p.t * TWO_PI * seed[2] * (1f + p.e)
        val rr = disc * seed[1] * (1f + p.e * 0.08f)
        // Scaling y by 0.92 flattens each orbit into an ellipse, which gives the disc a slight
        // tilt.
        val pos = Offset(c.x + cos(a) * rr, c.y + sin(a) * rr * 0.92f)
        // The result lies in 0.1..1.0; coerceIn only guards against float rounding at the ends.
        val twinkle = 0.55f + 0.45f * sin(3f * a + seed[2] * 5f)
        drawCircle(Color.White.copy(alpha = twinkle.coerceIn(0.1f, 1f)),
            radius = p.r * seed[3] * (1f + p.e * 0.8f), center = pos)
    }
    drawCircle(Color.White.copy(alpha = 0.16f), radius = disc, center = c,
        style = Stroke(width = p.r * 0.012f))
}

private fun DrawScope.liquid(p: OrbParams) {
    val c = p.c
    glow(p, DevColors.cyan)
    ripples(p, DevColors.violet)
    // Wobbling blob path built from two sine waves around the circle.
    val base = p.r * 0.6f
    val path = Path()
    val steps = 90
    // The inclusive range gives 91 points, and the last one, at a = TWO_PI, lands on the first.
    for (i in 0..steps) {
        val a = i.toFloat() / steps * TWO_PI
        // With p.e = 0 the two waves move the radius by at most ±5% of base; with p.e = 1 the
        // limit rises to ±13%.
        val r = base * (1f + (0.03f + p.e * 0.07f) * sin(a * 3f + p.t * TWO_PI * 4f) +
                (0.02f + p.e * 0.04f) * sin(a * 5f - p.t * TWO_PI * 3f))
        val x = c.x + r * cos(a)
        val y = c.y + r * sin(a)
        if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    path.close()
    // The gradient centre is offset up and left, so the blob looks lit from the top-left, matching
    // the oval highlight.
    drawPath(path, Brush.radialGradient(
        listOf(Color.White, Color(0xFFB8C7FF), Color(0xFF5B6BC0), Color(0xFF151433)),
        center = Offset(c.x - base * 0.3f, c.y - base * 0.35f), radius = base * 1.6f))
    drawPath(path, Brush.linearGradient(
        listOf(DevColors.violet.copy(alpha = 0.4f), Color.Transparent, DevColors.pink.copy(alpha = 0.35f)),
        start = Offset(c.x - base, c.y - base), end = Offset(c.x + base, c.y + base)))
    drawPath(path, Color.White.copy(alpha = 0.5f), style = Stroke(width = p.r * 0.012f))
    // Specular highlight.
    drawOval(Color.White.copy(alpha = 0.55f),
        topLeft = Offset(c.x - base * 0.55f, c.y - base * 0.62f),
        size = Size(base * 0.5f, base * 0.26f))
}
