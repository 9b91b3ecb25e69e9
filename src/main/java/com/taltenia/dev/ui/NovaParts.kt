/*
 * Draws three decorative animated canvas pieces: a glowing pedestal of stacked neon ellipses, a
 * bar waveform driven by an audio level, and two tilted rings that drift in rotation. Each
 * composable owns its own infinite transition, which sweeps a float linearly from 0 to 1 and
 * restarts. Its draw block reads that value every frame to derive sizes, alphas, sine phases or
 * angles. They share only the TAU constant and the DevColors palette, and no state passes between
 * them.
 */
package com.taltenia.dev.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

/**
 * One full turn in radians, used to turn the 0..1 phase into sine angles.
 */
private const val TAU = 2f * PI.toFloat()

/** Neon concentric pedestal rings with a pulsing ground ring. */
@Composable
fun Pedestal(modifier: Modifier = Modifier) {
    val inf = rememberInfiniteTransition(label = "ped")
    // At the end of each 2400 ms cycle, pulse jumps from 1 back to 0, so the ground ring restarts
    // small and opaque.
    val pulse by inf.animateFloat(
        0f, 1f, infiniteRepeatable(tween(2400, easing = LinearEasing)), "pulse"
    )
    Canvas(modifier.fillMaxWidth().height(86.dp)) {
        val cx = size.width / 2f
        val cy = size.height * 0.45f
        val glow = Brush.radialGradient(
            colors = listOf(DevColors.cyan.copy(.35f), Color.Transparent),
            center = Offset(cx, cy), radius = size.width * 0.45f
        )
        // The glow oval is 90% of the width wide, matching the gradient radius of 0.45 width on
        // each side of cx.
        drawOval(glow, topLeft = Offset(cx - size.width * 0.45f, cy - size.height * 0.5f),
            size = Size(size.width * 0.9f, size.height))

        val rings = 5
        for (i in 0 until rings) {
            // Each inner ring is 12% of the width narrower and 3.5% of the height lower, so i=4
            // gives a width of 0.34 and an alpha of 0.38. The height is one fifth of the width,
            // giving flat ellipses.
            val w = size.width * (0.82f - i * 0.12f)
            val h = w * 0.20f
            val off = i * (size.height * 0.035f)
            val col = if (i % 2 == 0) DevColors.cyan else DevColors.violet
            drawOval(col.copy(alpha = 0.9f - i * 0.13f), topLeft = Offset(cx - w / 2, cy - h / 2 + off),
                size = Size(w, h), style = Stroke(2.dp.toPx()))
        }
        // pulsing ground ring
        val pr = size.width * (0.35f + pulse * 0.5f)
        // pr grows from 0.35 to 0.85 of the width while alpha falls from 0.55 to 0. A top at cy -
        // 0.1pr with a height of 0.2pr keeps the ring centred on cy.
        drawOval(DevColors.cyan.copy(alpha = (1f - pulse) * 0.55f), topLeft = Offset(cx - pr / 2, cy - pr * 0.1f),
            size = Size(pr, pr * 0.2f), style = Stroke(1.5.dp.toPx()))
    }
}

/** Audio waveform. [level] is clamped to 0..1; when not [active] the bars stay low. */
@Composable
fun Waveform(level: Float, active: Boolean, modifier: Modifier = Modifier, bars: Int = 31, tall: Int = 70) {
    val inf = rememberInfiniteTransition(label = "wf")
    val phase by inf.animateFloat(
        0f, 1f, infiniteRepeatable(tween(1400, easing = LinearEasing)), "ph"
    )
    Canvas(modifier.fillMaxWidth().height(tall.dp)) {
        val gap = size.width / bars
        val mid = size.height / 2f
        // When active, amp is 0.2 at level 0 and rises to 1.0 at level 1. When inactive, it is
        // fixed at 0.1.
        val amp = if (active) 0.2f + level.coerceIn(0f, 1f) * 0.8f else 0.1f
        for (i in 0 until bars) {
            val t = i / (bars - 1f)
            // The envelope is 1 at the centre bar and falls to 0.25 at the edges. For example,
            // with 31 bars and i=0, the ratio is 15.5/15.5=1, which gives 0.25.
            val envelope = 1f - abs(i - bars / 2f) / (bars / 2f) * 0.75f
            // wob stays within 0..1 and completes two sine cycles per 1400 ms. The 0.7 rad step
            // per bar makes the peaks travel across the bars.
            val wob = (sin(phase * TAU * 2f + i * 0.7f) * 0.5f + 0.5f)
            // h is a half-length, so a full bar reaches the canvas height only when amp, envelope
            // and wob are all 1.
            val h = size.height * 0.5f * amp * envelope * (0.35f + wob * 0.65f)
            val x = gap * (i + 0.5f)
            val col = lerp(DevColors.cyan, DevColors.pink, t)
            drawLine(col, Offset(x, mid - h), Offset(x, mid + h),
                strokeWidth = gap * 0.42f, cap = StrokeCap.Round)
        }
    }
}

/** Two tilted rings slowly rotating in opposite directions. */
@Composable
fun OrbitRings(modifier: Modifier = Modifier) {
    val inf = rememberInfiniteTransition(label = "rings")
    val t by inf.animateFloat(
        0f, 1f, infiniteRepeatable(tween(9000, easing = LinearEasing)), "rt"
    )
    Canvas(modifier) {
        val c = Offset(size.width / 2f, size.height / 2f)
        val rw = size.width * 0.5f
        val rh = size.height * 0.15f
        // The first ring starts at -18° and turns forward, while the second starts at 16° and
        // turns backward. Each drifts 18° per 9 s cycle, then restarts from its tilt.
        listOf(Pair(-18f, 1), Pair(16f, -1)).forEachIndexed { k, (tilt, dir) ->
            rotate(tilt + t * 360f * 0.05f * dir, c) {
                val w = if (k == 0) rw else rw * 0.9f
                val h = if (k == 0) rh else rh * 1.35f
                // The gradient runs from transparent through cyan, violet and faint pink back to
                // transparent, giving a fading arc. It is drawn inside rotate, so the fade turns
                // with the ring.
                val grad = Brush.sweepGradient(
                    listOf(DevColors.cyan.copy(0f), DevColors.cyan.copy(.95f), DevColors.violet.copy(.9f),
                        DevColors.pink.copy(.15f), DevColors.cyan.copy(0f)), center = c
                )
                // w and h are radii, so the second ring is 0.9× as wide and 1.35× as tall. Stroke
                // widths are raw pixels.
                drawOval(grad, topLeft = Offset(c.x - w, c.y - h), size = Size(w * 2, h * 2),
                    style = Stroke(if (k == 0) 2.6f else 1.6f, cap = StrokeCap.Round))
            }
        }
    }
}
