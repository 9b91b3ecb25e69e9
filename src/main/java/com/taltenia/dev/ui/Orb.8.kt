/*
 * Draws three animated orb styles onto a Compose DrawScope from one OrbParams value: a lobed brain
 * outline holding a linked node network, a rotating rainbow glass sphere with a counter-rotating
 * arc, and a pearl with a turning sheen and S-shaped highlight. Every shape is sized as a fraction
 * of p.r and placed around p.c, and p.t feeds rotation angles and pulse phases, so redrawing with
 * a new p.t moves them. brain takes its shape from brainOutline and uses a fixed-seed Random, so
 * its nodes stay put between frames.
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
import androidx.compose.ui.graphics.drawscope.rotate
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/**
 * Layers are drawn in order: the outline filled with a radial gradient, its stroke, a short stem
 * below it, the links between nodes, and the nodes on top.
 */
private fun DrawScope.brain(p: OrbParams) {
    val cyan = DevColors.cyan
    val violet = DevColors.violet

    glow(p, violet)

    val path = Path()
    val steps = 90
    // The range 0..steps is inclusive, so 91 points are placed and the last one at a = TWO_PI
    // lands on the first.
    for (i in 0..steps) {
        val a = i * TWO_PI / steps
        val pt = brainOutline(p, a)
        if (i == 0) path.moveTo(pt.x, pt.y) else path.lineTo(pt.x, pt.y)
    }
    path.close()
    drawPath(
        path,
        Brush.radialGradient(
            listOf(violet.copy(alpha = 0.45f), Color(0x2208122E)),
            center = p.c, radius = p.r,
        ),
    )
    drawPath(path, cyan.copy(alpha = 0.9f), style = Stroke(width = p.r * 0.014f))

    drawLine(
        cyan.copy(alpha = 0.7f),
        Offset(p.c.x + p.r * 0.05f, p.c.y + p.r * 0.50f),
        Offset(p.c.x + p.r * 0.10f, p.c.y + p.r * 0.92f),
        strokeWidth = p.r * 0.03f, cap = StrokeCap.Round,
    )

    // Fixed seed so the node layout stays the same on every frame.
    val rnd = Random(7)
    val nodes = ArrayList<Offset>()
    // Rejection sampling: a candidate in the ±0.74 by ±0.52 box is kept only inside the ellipse,
    // e.g. x=0.5, y=0.3 gives 0.45+0.33=0.79 and is kept. The loop runs until 38 nodes are
    // accepted.
    while (nodes.size < 38) {
        val x = (rnd.nextFloat() * 2f - 1f) * 0.74f
        val y = (rnd.nextFloat() * 2f - 1f) * 0.52f
        if (x * x / 0.55f + y * y / 0.27f < 1f) {
            // The 0.06 upward shift matches brainOutline, so the nodes sit inside the drawn
            // outline.
            nodes += Offset(p.c.x + p.r * x, p.c.y - p.r * 0.06f + p.r * y)
        }
    }
    for (i in nodes.indices) {
        for (j in i + 1 until nodes.size) {
            val dx = nodes[i].x - nodes[j].x; val dy = nodes[i].y - nodes[j].y
            // Pairs closer than about 0.21 p.r (the square root of 0.045) are linked; every pair
            // is checked once.
            if (dx * dx + dy * dy < p.r * p.r * 0.045f) {
                // A link lights up while the fractional part of p.t*5 + i*0.37 is below 0.3. At
                // p.t=0, node 0 is lit and node 1 (0.37) is not.
                val active = ((p.t * 5f + i * 0.37f) % 1f) < 0.3f
                val tint = if (active) Color(0xFFFFD27A) else cyan
                drawLine(tint.copy(alpha = if (active) 0.9f else 0.35f), nodes[i], nodes[j], strokeWidth = p.r * 0.006f)
            }
        }
    }
    // pulse runs from 0 to 1 with a phase offset per node, so the radius ranges over 0.010 to
    // 0.022 p.r times (0.5 + p.e).
    nodes.forEachIndexed { i, n ->
        val pulse = 0.5f + 0.5f * sin(p.t * TWO_PI * 3f + i)
        drawCircle(Color.White.copy(alpha = 0.5f + 0.5f * pulse), p.r * (0.010f + 0.012f * pulse * (0.5f + p.e)), n)
    }
}

// Lobed ellipse used as the brain's outline.
private fun brainOutline(p: OrbParams, a: Float): Offset {
    // Two sine ripples, 5 and 9 per turn, scale the ellipse by roughly 0.88 to 1.12.
    val lobe = 1f + 0.07f * sin(a * 5f) + 0.05f * sin(a * 9f + 1f)
    val rx = p.r * 0.82f * lobe
    val ry = p.r * 0.60f * lobe
    return Offset(p.c.x + cos(a) * rx, p.c.y - p.r * 0.06f + sin(a) * ry)
}

private fun DrawScope.glassOrb(p: OrbParams) {
    val r = p.r * 0.86f
    // Each unit of p.t is one full turn. The colour list ends with its first colour, so the sweep
    // has no seam.
    rotate(p.t * 360f, pivot = p.c) {
        drawCircle(
            Brush.sweepGradient(
                listOf(
                    Color(0xFF1A3BFF), Color(0xFFFF2BD6), Color(0xFFFF3B3B),
                    Color(0xFFFFE23B), Color(0xFF2BFF7A), Color(0xFF22D3EE), Color(0xFF1A3BFF),
                ),
                center = p.c,
            ),
            radius = r, center = p.c,
        )
    }
    drawCircle(
        Brush.radialGradient(
            listOf(Color(0xE6000000), Color(0x66000000), Color.Transparent),
            center = p.c, radius = r * 0.85f,
        ),
        radius = r, center = p.c,
    )
    drawCircle(Color.White.copy(alpha = 0.6f), radius = r, center = p.c, style = Stroke(width = p.r * 0.012f))

    // At -2 times the rate, the arc turns twice as fast in the opposite direction to the colour
    // sweep.
    rotate(p.t * 360f * -2f, pivot = p.c) {
        drawArc(
            Color.White.copy(alpha = 0.75f), startAngle = 210f, sweepAngle = 40f, useCenter = false,
            topLeft = Offset(p.c.x - r * 0.9f, p.c.y - r * 0.9f),
            size = Size(r * 1.8f, r * 1.8f),
            style = Stroke(width = p.r * 0.04f, cap = StrokeCap.Round),
        )
    }
    drawCircle(
        Color.White.copy(alpha = 0.18f + 0.12f * p.e),
        r * 0.30f,
        Offset(p.c.x - r * 0.25f, p.c.y - r * 0.30f),
    )

    ripples(p, Color(0xFF9EC5FF))
}

private fun DrawScope.pearl(p: OrbParams) {
    val r = p.r * 0.84f
    drawCircle(
        Brush.radialGradient(
            listOf(Color.White, Color(0xFFBFD7FF), Color(0xFF7FA6FF)),
            center = Offset(p.c.x - r * 0.3f, p.c.y - r * 0.35f),
            radius = r * 1.5f,
        ),
        radius = r, center = p.c,
    )
    // The sheen and the S curve share one rotate block, so they turn together.
    rotate(p.t * 360f, pivot = p.c) {
        drawCircle(
            Brush.sweepGradient(
                listOf(
                    Color(0x00FFFFFF), Color(0x88FF8AD0), Color(0x88FFD58A),
                    Color(0x8860E0FF), Color(0x00FFFFFF),
                ),
                center = p.c,
            ),
            radius = r * 0.98f, center = p.c,
        )

        val path = Path().apply {
            moveTo(p.c.x + r * 0.2f, p.c.y - r * 0.95f)
            cubicTo(
                p.c.x - r * 0.7f, p.c.y - r * 0.4f,
                p.c.x + r * 0.7f, p.c.y + r * 0.4f,
                p.c.x - r * 0.2f, p.c.y + r * 0.95f,
            )
        }
        drawPath(
            path, Color.White.copy(alpha = 0.8f),
            style = Stroke(width = r * (0.12f + 0.04f * p.e), cap = StrokeCap.Round),
        )
    }
    drawCircle(Color.White.copy(alpha = 0.85f), radius = r, center = p.c, style = Stroke(width = p.r * 0.01f))
    drawCircle(
        Color.White.copy(alpha = 0.8f),
        r * 0.09f,
        Offset(p.c.x - r * 0.4f, p.c.y - r * 0.45f),
    )
}

private val TWO_PI = (Math.PI * 2).toFloat()
