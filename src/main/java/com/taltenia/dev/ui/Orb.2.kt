/*
 * Four private DrawScope extensions each paint one orb style (aurora, plasma, halo, wave) from a
 * single OrbParams value, using the glow and ripples helpers for the outer layers. Every size is a
 * multiple of p.r, and every shape is centred on p.c. p.t drives rotation and phase, while p.e
 * stretches sizes. Each function is a pure draw pass: it keeps no state between calls, so
 * animation comes only from callers changing p.t and p.e from frame to frame.
 */
package com.taltenia.dev.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.lerp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Kept as Float so every angle and trig result in this file stays in Float without converting per
 * call.
 */
private val TWO_PI = (2 * PI).toFloat()

// region primitives

private fun DrawScope.aurora(p: OrbParams) {
        // With p.r = 100 and p.e = 1, core = 100 * 0.62 * 1.05 = 65.1, which stays inside the
        // shimmer ring of radius 0.8 * p.r.
        val core = p.r * 0.62f * (1f + p.e * 0.05f)
        val center = p.c
        glow(p, DevColors.violet)
        ripples(p, DevColors.cyan)

        // Curtains are painted only inside the body disc so they never spill past it.
        val clip = Path().apply {
            // Rect(center, radius) gives the square bounding the disc, so the oval added to the
            // clip path is exactly the body circle.
            addOval(androidx.compose.ui.geometry.Rect(center, core))
        }
        clipPath(clip) {
            // Base fill goes down first inside the clip so the translucent curtains below blend
            // over it rather than over the glow.
            drawCircle(Color(0xFF0B0820), core, center)
            val curtains = listOf(DevColors.violet, DevColors.cyan, DevColors.pink, DevColors.violet)
            repeat(4) { i ->
                val phase = p.t * TWO_PI * (1f + i * 0.35f) + i * 1.7f
                val sway = core * (0.35f + p.e * 0.25f)
                val cx = center.x + cos(phase) * sway
                // The 1.1 factor on the y phase makes each blob trace an uneven loop rather than a
                // circle.
                val cy = center.y + sin(phase * 1.1f) * sway
                val o = Offset(cx, cy)
                val spread = core * (0.75f + p.e * 0.25f)
                drawCircle(
                    brush = Brush.radialGradient(
                        listOf(curtains[i].copy(alpha = 0.85f), Color.Transparent),
                        center = o, radius = spread,
                    ),
                    radius = spread, center = o,
                )
            }
            // Bright highlight on the aurora.
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(Color.White.copy(alpha = 0.35f), Color.Transparent),
                    center = center - Offset(core * 0.35f, core * 0.4f), radius = core * 0.6f,
                ),
                radius = core, center = center,
            )
        }

        // Faint rim around the disc.
        drawCircle(
            color = Color.White.copy(alpha = 0.18f),
            radius = core,
            center = center,
            style = Stroke(width = p.r * 0.012f),
        )
        // Slow conic shimmer.
        rotate(degrees = p.t * 360f * 2f, pivot = center) {
            // The shimmer is drawn after the clip block, so it can extend outside the disc. The
            // rotate above turns it two full turns for each unit p.t advances.
            drawArc(
                brush = Brush.sweepGradient(
                    listOf(Color.Transparent, DevColors.cyan, Color.Transparent),
                    center = center,
                ),
                startAngle = 0f,
                sweepAngle = 360f,
                useCenter = false,
                topLeft = Offset(center.x - p.r * 0.8f, center.y - p.r * 0.8f),
                size = Size(p.r * 1.6f, p.r * 1.6f),
                style = Stroke(width = p.r * 0.025f, cap = StrokeCap.Round),
            )
        }
}

private fun DrawScope.plasma(p: OrbParams) {
        glow(p, DevColors.pink)
        ripples(p, DevColors.violet)
        val center = p.c
        val coreR = p.r * (0.30f + p.e * 0.05f)

        // Three counter-rotating orbitals.
        repeat(3) { i ->
            val dir = if (i % 2 == 0) 2 else -2
            // dir alternates +2 and -2, so neighbouring orbitals spin opposite ways. The i * 60
            // offset fans the three ellipses 60 degrees apart when p.t is 0.
            rotate(degrees = p.t * 360f * dir + i * 60f, pivot = center) {
                // At p.e = 0, each ellipse is 1.7 * p.r wide and 0.64 * p.r tall. Energy only
                // raises the height.
                val squash = 0.32f * (1f + p.e * 0.2f)
                drawOval(
                    brush = Brush.sweepGradient(
                        listOf(DevColors.violet, DevColors.cyan, DevColors.pink, DevColors.violet),
                        center = center,
                    ),
                    topLeft = Offset(center.x - p.r * 0.85f, center.y - p.r * squash),
                    size = Size(p.r * 1.7f, p.r * 2f * squash),
                    style = Stroke(width = p.r * 0.03f),
                )
            }
        }
        // Luminous nucleus.
        drawCircle(
            brush = Brush.radialGradient(
                listOf(Color.White, DevColors.cyan, DevColors.violet, Color.Transparent),
                center = center, radius = coreR * 2.2f,
            ),
            radius = coreR * 2.2f, center = center,
        )
        // A solid white dot at 0.55 of the nucleus radius keeps the centre opaque where the
        // gradient above has started to fade.
        drawCircle(Color.White, radius = coreR * 0.55f, center = center)
}

private fun DrawScope.halo(p: OrbParams) {
        glow(p, DevColors.cyan)
        // Stack of concentric rings; outer rings widen more with energy.
        repeat(5) { i ->
            val ring = p.r * (0.28f + i * 0.13f) * (1f + p.e * 0.05f * i)
            // For ring i (0 to 4), alpha runs 0.9, 0.75, 0.6, 0.45, 0.3, and the stroke narrows
            // from 0.03 * p.r to 0.014 * p.r. Both stay positive across all five rings.
            val color = if (i % 2 == 0) DevColors.violet else DevColors.cyan
            drawCircle(
                color = color.copy(alpha = 0.9f - i * 0.15f),
                radius = ring,
                center = p.c,
                style = Stroke(width = p.r * (0.03f - i * 0.004f)),
            )
        }
        // Spinning dashed band.
        val dashed = PathEffect.dashPathEffect(
            floatArrayOf(p.r * 0.12f, p.r * 0.28f), phase = 0f,
        )
        // The dashed band turns three full turns for each unit of p.t. Its dashes are 0.12 * p.r
        // on and 0.28 * p.r off.
        rotate(degrees = p.t * 360f * 3f, pivot = p.c) {
            drawCircle(
                color = Color.White.copy(alpha = 0.8f),
                radius = p.r * 0.74f,
                center = p.c,
                style = Stroke(width = p.r * 0.02f, cap = StrokeCap.Round, pathEffect = dashed),
            )
        }
        // Bright core that swells with energy.
        val coreR = p.r * 0.16f * (1f + p.e * 0.4f)
        drawCircle(
            brush = Brush.radialGradient(
                listOf(Color.White, DevColors.violet, Color.Transparent),
                center = p.c, radius = coreR * 1.8f,
            ),
            radius = coreR * 1.8f, center = p.c,
        )
}

private fun DrawScope.wave(p: OrbParams) {
        glow(p, DevColors.violet)
        // A ring of radial spokes whose lengths ride a travelling sine wave.
        val spokes = 72
        val inner = p.r * 0.5f
        repeat(spokes) { i ->
            val angle = i.toFloat() / spokes * TWO_PI
            // The sine is mapped from [-1, 1] to [0, 1] and then to [0.25, 1], so no spoke shrinks
            // to nothing. angle * 4 puts four crests around the ring, and the p.t term moves them.
            val wave = (sin(angle * 4f + p.t * TWO_PI * 6f + i * 0.15f) * 0.5f + 0.5f) * 0.75f + 0.25f
            // With p.e = 0 and the wave at its peak, length = 0.125 * p.r. At p.e = 1, it is 0.465
            // * p.r.
            val length = p.r * (0.04f + wave * 0.34f * (0.25f + p.e))
            val start = Offset(p.c.x + cos(angle) * inner, p.c.y + sin(angle) * inner)
            val end = Offset(
                p.c.x + cos(angle) * (inner + length),
                p.c.y + sin(angle) * (inner + length),
            )
            // The hue runs from violet at spoke 0 to 71/72 of the way to cyan at the last spoke.
            drawLine(
                color = lerp(DevColors.violet, DevColors.cyan, i.toFloat() / spokes),
                start = start,
                end = end,
                strokeWidth = p.r * 0.028f,
                cap = StrokeCap.Round,
            )
        }
        // Solid heart that swells with energy.
        val coreR = 0.9f * inner * (1f + p.e * 0.06f)
        // coreR is 0.45 * p.r at p.e = 0 and 0.477 * p.r at p.e = 1. Both are below inner = 0.5 *
        // p.r, so the heart stays inside the spokes' base.
        drawCircle(
            brush = Brush.radialGradient(
                listOf(Color.White.copy(alpha = 0.9f), DevColors.violet.copy(alpha = 0.6f), Color.Transparent),
                center = p.c, radius = coreR,
            ),
            radius = coreR, center = p.c,
        )
}

// endregion
