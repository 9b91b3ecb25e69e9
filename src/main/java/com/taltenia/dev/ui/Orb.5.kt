/*
 * Draws two orb styles into a Compose DrawScope from the same OrbParams. Each style paints back to
 * front, so anything drawn later covers what came before. Rotating parts turn around p.c by angles
 * derived from p.t, and sizes scale from p.r. Every rotation sits in its own withTransform block,
 * so it never leaks into later shapes.
 */
package com.taltenia.dev.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.lerp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Float form of 2π, used by the radian math for the orbiting dots in mandala.
 */
private val TWO_PI = (2.0 * PI).toFloat()

/**
 * Astrolabe: brass rings around a deep navy sphere, with a glowing eye at the centre.
 */
private fun DrawScope.astrolabe(p: OrbParams) {
    // Moves 12% of the way from the literal colour toward DevColors.pink.
    val gold = lerp(Color(0xFFD4A24C), DevColors.pink, 0.12f)
    val cyan = DevColors.cyan
    // Called first so the sphere and rings are drawn over it.
    glow(p, cyan)

    // Glassy navy sphere.
    drawCircle(
        brush = Brush.radialGradient(
            colors = listOf(Color(0xFF16305F), Color(0xFF070B1E)),
            center = p.c,
            radius = p.r * 0.85f
        ),
        radius = p.r * 0.85f,
        center = p.c
    )

    // Outer meridian ring.
    drawCircle(
        color = gold.copy(alpha = 0.9f),
        radius = p.r * 0.86f,
        center = p.c,
        style = Stroke(width = p.r * 0.03f)
    )

    // Tilted armillary rings; the middle one turns the other way.
    for (i in 0 until 3) {
        // Ring i starts at i*60 degrees, giving offsets of 0, 60 and 120.
        val tilt = i * 60f
        val dir = if (i == 1) -1f else 1f
        // Degrees, since rotate takes degrees. At p.t = 0.25 the rings sit at 90, -30 and 210.
        val spin = p.t * 360f * dir + tilt
        // The rotation is restored after the block, so each ring turns on its own.
        withTransform({ rotate(spin, p.c) }) {
            val brush = Brush.linearGradient(
                colors = listOf(gold, cyan.copy(alpha = 0.8f), gold),
                start = Offset(p.c.x - p.r, p.c.y),
                end = Offset(p.c.x + p.r, p.c.y)
            )
            // The top offset (0.28, 0.33, 0.38) is half the height (0.56, 0.66, 0.76), which keeps
            // each oval centred on p.c as it spins.
            drawOval(
                brush = brush,
                topLeft = Offset(p.c.x - p.r * 0.80f,
                    p.c.y - p.r * (0.28f + i * 0.05f)),
                size = Size(p.r * 1.60f, p.r * (0.56f + i * 0.10f)),
                style = Stroke(width = p.r * 0.025f)
            )
        }
    }

    // The Eye — iris, pupil, specular highlight.
    val irisR = p.r * (0.30f + p.e * 0.04f)
    // The iris goes down first, then the pupil over it, then the highlight on top.
    drawCircle(
        brush = Brush.radialGradient(
            listOf(Color(0xFFFFE9A8), cyan, Color(0xFF0B3B4A)),
            center = p.c,
            radius = irisR
        ),
        radius = irisR,
        center = p.c
    )
    drawCircle(
        color = Color(0xFF050510),
        radius = irisR * (0.45f + p.e * 0.15f),
        center = p.c
    )
    drawCircle(
        color = Color.White.copy(alpha = 0.85f),
        radius = irisR * 0.12f,
        center = Offset(p.c.x - irisR * 0.20f, p.c.y - irisR * 0.25f)
    )

    // Called last, so it draws over the eye.
    ripples(p, gold)
}

/**
 * Mandala: layered petal rings, a ring of orbiting dots and a luminous core.
 */
private fun DrawScope.mandala(p: OrbParams) {
    val cols = listOf(DevColors.violet, DevColors.cyan, DevColors.pink, Color(0xFFE08A3C))

    // Aura plate.
    drawCircle(
        brush = Brush.radialGradient(
            listOf(Color(0xFF16204A), Color(0xFF080C20)),
            center = p.c,
            radius = p.r
        ),
        radius = p.r * 0.95f,
        center = p.c
    )
    // The stroke is centred on 0.93r, so its width of 0.025r spans about 0.918r to 0.943r.
    drawCircle(
        color = Color(0xFFC9A15B),
        radius = p.r * 0.93f,
        center = p.c,
        style = Stroke(width = p.r * 0.025f)
    )

    // Concentric petal rings with alternating rotation.
    for (layer in 0..2) {
        val petals = 8
        // Ring radii are 0.82r, 0.62r and 0.42r.
        val ringR = p.r * (0.82f - layer * 0.20f)
        val dir = if (layer % 2 == 0) 1f else -1f
        // Layers turn at 1, 1.5 and 2 times the base rate, alternating direction.
        val spin = p.t * 360f * dir * (1f + layer * 0.5f)
        withTransform({ rotate(spin, p.c) }) {
            for (i in 0 until petals) {
                val ang = (360f / petals) * i
                // Nested in the layer rotation, so each petal ends up at spin plus ang.
                withTransform({ rotate(ang, p.c) }) {
                    // A kite shape: the tip sits ringR above centre, the widest point (0.44 ringR)
                    // at 0.55 ringR, and the inner point at 0.20 ringR.
                    val path = Path().apply {
                        moveTo(p.c.x, p.c.y - ringR)
                        lineTo(p.c.x + ringR * 0.22f, p.c.y - ringR * 0.55f)
                        lineTo(p.c.x, p.c.y - ringR * 0.20f)
                        lineTo(p.c.x - ringR * 0.22f, p.c.y - ringR * 0.55f)
                        close()
                    }
                    // Adding layer shifts the palette by one per ring, so petals at the same angle
                    // on neighbouring rings get different colours.
                    val petalColor = cols[(layer + i) % cols.size]
                    drawPath(path = path, color = petalColor.copy(alpha = 0.80f))
                    // Petal outline.
                    drawPath(
                        path = path,
                        color = Color(0xFFF5E1B5).copy(alpha = 0.5f),
                        style = Stroke(width = p.r * 0.008f)
                    )
                }
            }
        }
    }

    // Orbiting dots.
    val dots = 24
    for (i in 0 until dots) {
        // Radians for cos and sin. The dots are 2π/24 apart, and the whole ring advances p.t full
        // turns.
        val a = (TWO_PI * i / dots) + p.t * TWO_PI
        val c = cols[i % cols.size]
        drawCircle(
            color = c,
            radius = p.r * 0.025f,
            center = Offset(p.c.x + cos(a) * p.r * 0.88f, p.c.y + sin(a) * p.r * 0.88f)
        )
    }

    // Contemplation core.
    val coreR = p.r * (0.14f + p.e * 0.03f)
    drawCircle(
        brush = Brush.radialGradient(
            listOf(Color(0xFFFFE9A8), Color(0xFF8A5A1E)),
            center = p.c,
            radius = coreR
        ),
        radius = coreR,
        center = p.c
    )
    // Dark centre dot over the core; its radius does not depend on p.e.
    drawCircle(
        color = Color(0xFF05050F),
        radius = p.r * 0.06f,
        center = p.c
    )

    ripples(p, Color(0xFFC9A15B))
}
