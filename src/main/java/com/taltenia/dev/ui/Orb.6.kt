/*
 * Draws an animated orb on a Compose Canvas in one of three styles, driven by a looping clock and
 * a clamped amplitude. Orb runs an infinite 0-to-1 transition and, on each frame, packs the canvas
 * centre, radius, phase, amplitude and voice state into OrbParams. The selected renderer draws
 * only from those values, and each one calls glow first so the halo sits beneath its rotating
 * layers. Every length is a fraction of the radius, so the drawing scales with the canvas.
 */
package com.taltenia.dev.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.taltenia.dev.voice.VState
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * A full turn in radians as a Float, so the trig arguments in the renderers stay in Float.
 */
private val TWO_PI = (2 * PI).toFloat()

/** Multi-layer animated 2D orb (3 styles). */
@Composable
fun Orb(
    amplitude: Float,
    state: VState,
    modifier: Modifier = Modifier,
    size: Dp = 220.dp,
    style: OrbStyle = OrbStyle.Biocore,
) {
    val t = rememberInfiniteTransition(label = "orb")
    // Rises linearly from 0 to 1 every 6500 ms and then restarts. Multiplying it by 360 gives one
    // turn per loop, and multiplying its 2π form by 2 or 3 gives that many wave cycles per loop.
    val time by t.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(6500, easing = LinearEasing)),
        label = "time",
    )
    // Clamped so that sizes driven by amplitude stay within their designed range; for example, 1.7
    // becomes 1 and -0.2 becomes 0.
    val e = amplitude.coerceIn(0f, 1f)

    Canvas(modifier.size(size)) {
        // The radius is half the shorter side, so the orb fits a non-square canvas; a 220×180 px
        // canvas gives r = 90.
        val p = OrbParams(center, min(this.size.width, this.size.height) / 2f, time, e, state)
        when (style) {
            OrbStyle.Biocore -> biocore(p)
            OrbStyle.Linus -> face(p)
            OrbStyle.Galaxy -> galaxy(p)
        }
    }
}

/** Shared frame data handed to each style renderer. */
private class OrbParams(
    val c: Offset,
    val r: Float,
    val t: Float,
    val e: Float,
    val state: VState,
)

/** soft outer glow (drawn behind rotating elements) */
private fun DrawScope.glow(p: OrbParams, color: Color) {
    /**
     * The glow radius grows from 1.3r in silence to 1.55r at full amplitude, so it extends past
     * the orb's nominal radius.
     */
    val gr = p.r * (1.3f + p.e * 0.25f)
    drawCircle(
        Brush.radialGradient(
            listOf(color.copy(alpha = 0.30f), color.copy(alpha = 0.08f), Color.Transparent),
            radius = gr,
        ),
        radius = gr,
        center = p.c,
    )
}

/** ── Style A: BIOCORE ───────────────────────────────────────────────────── */
private fun DrawScope.biocore(p: OrbParams) {
    val c1 = DevColors.cyan; val c2 = DevColors.violet
    glow(p, c1)

    // INNER: counter-rotating dashed rings
    repeat(3) { i ->
        val rr = p.r * (0.92f - i * 0.04f)
        // Even rings turn forward and odd rings turn backward 1.4 times as fast, and each ring
        // starts 40° further round, so the dashes never line up.
        val dir = if (i % 2 == 0) 1.0f else -1.4f
        val deg = p.t * 360f * dir + i * 40f
        withTransform({ rotate(deg, pivot = p.c) }) {
            // Two 110° arcs half a turn apart give each ring two dashes.
            for (a in listOf(0f, 180f)) {
                drawArc(
                    c1.copy(alpha = 0.55f - i * 0.12f),
                    startAngle = a, sweepAngle = 110f, useCenter = false,
                    topLeft = Offset(p.c.x - rr, p.c.y - rr),
                    size = Size(rr * 2, rr * 2),
                    style = Stroke(width = p.r * 0.03f, cap = StrokeCap.Round),
                )
            }
        }
    }

    // Morphing nucleus: trig vertices
    val steps = 64
    val path = Path()
    val wob = 0.07f + p.e * 0.06f
    // The loop is inclusive, so 65 points are placed and the last one lands on the first before
    // close.
    for (i in 0..steps) {
        val a = i * TWO_PI / steps
        // Two lobed waves moving at different speeds are added together, so n stays within 1 ±
        // 1.6·wob. At e = 0, wob is 0.07, and the nucleus radius swings between about 0.55r and
        // 0.69r.
        val n = sin(a * 3f + p.t * TWO_PI * 2f) * wob + 1f +
            0.6f * wob * sin(a * 5f - p.t * TWO_PI * 3f)
        val rr = p.r * 0.62f * n
        val x = p.c.x + cos(a) * rr
        val y = p.c.y + sin(a) * rr
        if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    path.close()
    drawPath(
        path,
        Brush.radialGradient(
            listOf(c1.copy(alpha = 0.9f), c2.copy(alpha = 0.75f), Color(0xFF031A14)),
            center = Offset(p.c.x - p.r * 0.15f, p.c.y - p.r * 0.15f),
            radius = p.r * 0.8f,
        ),
    )
    // A thin white outline is drawn over the same path to mark the edge of the nucleus.
    drawPath(path, Color.White.copy(alpha = 0.25f), style = Stroke(width = p.r * 0.01f))

    // tiny orbiting particles
    repeat(14) { k ->
        val a = k * TWO_PI / 14f + p.t * TWO_PI
        // Each particle's orbit radius pulses between 0 and 0.4r. The phase offset of k radians
        // keeps the 14 particles from pulsing together.
        val rr = p.r * 0.4f * (0.5f + 0.5f * sin(p.t * TWO_PI * 3f + k))
        drawCircle(Color.White.copy(alpha = 0.5f), p.r * 0.012f,
            Offset(p.c.x + cos(a) * rr, p.c.y + sin(a) * rr))
    }
}

/** ── Style B: LINUS (blinking kawaii face) ──────────────────────────────── */
private fun DrawScope.face(p: OrbParams) {
    val c1 = DevColors.cyan; val c2 = DevColors.violet; val c3 = DevColors.pink
    glow(p, c2)

    // tilted gradient ring
    val tilt = -20f + p.t * 360f
    // The ring makes one full turn per loop, starting from a 20° tilt.
    withTransform({ rotate(tilt, pivot = p.c) }) {
        drawOval(
            Brush.linearGradient(
                listOf(c3, c1, c2),
                start = Offset(p.c.x - p.r, p.c.y),
                end = Offset(p.c.x + p.r, p.c.y),
            ),
            topLeft = Offset(p.c.x - p.r * 0.95f, p.c.y - p.r * 0.30f),
            size = Size(p.r * 1.9f, p.r * 0.6f),
            style = Stroke(width = p.r * 0.035f),
        )
    }

    val br = p.r * 0.66f
    drawCircle(
        Brush.radialGradient(
            listOf(c1.copy(alpha = 0.95f), c2.copy(alpha = 0.9f), Color(0xFF0A0630)),
            center = Offset(p.c.x - br * 0.3f, p.c.y - br * 0.35f),
            radius = br * 1.5f,
        ),
        radius = br, center = p.c,
    )
    drawCircle(Color.White.copy(alpha = 0.18f), br, p.c, style = Stroke(width = p.r * 0.012f))

    // blinking eyes
    val cycle = (p.t * 4f) % 1f
    // The blink cycle repeats four times per loop, which is about every 1625 ms. The eyes are
    // closed for the last 6% of each cycle, roughly 98 ms.
    val closed = cycle > 0.94f
    val he = 0.34f * br
    val eyeY = p.c.y - br * 0.12f
    val eyeX = 0.36f * br
    val eye = Color(0xFF0B1030)
    // s mirrors each eye to the left and right of centre.
    for (s in listOf(-1f, 1f)) {
        if (closed) {
            drawLine(eye, Offset(p.c.x + s * eyeX - he / 2f, eyeY),
                Offset(p.c.x + s * eyeX + he / 2f, eyeY),
                strokeWidth = br * 0.07f, cap = StrokeCap.Round)
        } else {
            // In Compose, angles run clockwise from 3 o'clock with y pointing down. An arc from
            // 200° to 340° therefore spans the top of the circle, which draws an upward arch for
            // each open eye.
            drawArc(
                eye, startAngle = 200f, sweepAngle = 140f, useCenter = false,
                topLeft = Offset(p.c.x + s * eyeX - he / 2f, eyeY - he / 2f),
                size = Size(he, he),
                style = Stroke(width = br * 0.08f, cap = StrokeCap.Round),
            )
        }
    }
    // mouth — widens with amplitude
    if (p.state == VState.Speaking) {
        // Only while Speaking, the mouth is a filled oval whose height grows from 0.06·br to
        // 0.36·br with amplitude.
        drawOval(eye, Offset(p.c.x - 0.16f * br, p.c.y + 0.26f * br),
            Size(0.32f * br, br * (0.06f + p.e * 0.30f)))
    } else {
        // The 20° to 160° arc covers the bottom of its ellipse, which draws a smile whenever the
        // state is not Speaking.
        drawArc(
            eye, startAngle = 20f, sweepAngle = 140f, useCenter = false,
            topLeft = Offset(p.c.x - 0.20f * br, p.c.y + 0.10f * br),
            size = Size(0.4f * br, br * 0.3f),
            style = Stroke(width = br * 0.07f, cap = StrokeCap.Round),
        )
    }
}

/** ── Style C: GALAXY (particle spiral) ──────────────────────────────────── */
private fun DrawScope.galaxy(p: OrbParams) {
    val c1 = DevColors.cyan; val c2 = DevColors.violet; val c3 = DevColors.pink
    glow(p, c2)

    // inner core disc
    drawCircle(
        Brush.radialGradient(
            listOf(Color(0xFF1A1250), Color(0xFF05040F)),
            center = p.c, radius = p.r * 0.92f,
        ),
        radius = p.r * 0.92f, center = p.c,
    )

    // The whole spiral rotates once per loop. Three arms of 70 dots each give 210 circles per
    // frame.
    withTransform({ rotate(p.t * 360f, pivot = p.c) }) {
        val arms = 3
        val perArm = 70
        repeat(arms) { arm ->
            repeat(perArm) { i ->
                val f = i.toFloat() / perArm
                // Arms start 120° apart and each winds 5.2 radians while moving outward. Because f
                // stops at 69/70, the outermost dot sits just inside 0.86r.
                val a = arm * TWO_PI / arms + f * 5.2f
                val rr = p.r * 0.86f * f
                // Dots fade from pink at the centre to cyan at the rim, with alpha falling from
                // 0.85 to about 0.26. Their radius shrinks from 0.034r to about 0.012r.
                val col = lerp(c3, c1, f).copy(alpha = 0.25f + 0.6f * (1f - f))
                drawCircle(
                    col, p.r * (0.012f + 0.022f * (1f - f)),
                    Offset(p.c.x + cos(a) * rr, p.c.y + sin(a) * rr),
                )
            }
        }
    }
    // bright core
    drawCircle(
        Brush.radialGradient(
            listOf(Color.White, c3.copy(alpha = 0.6f), Color.Transparent),
            center = p.c, radius = p.r * (0.28f + p.e * 0.08f),
        ),
        radius = p.r * (0.28f + p.e * 0.08f), center = p.c,
    )
}
