/*
 * Draws an animated orb on a Canvas whose look follows a voice state and an input level. The Orb
 * composable runs looping animation clocks and turns them into one OrbParams value. That value
 * holds the centre, radius, a wrapped phase, an energy figure, the ripple phase and the state. It
 * is then handed to one renderer chosen by the style string. The glow and ripples helpers take the
 * same OrbParams.
 */
package com.taltenia.dev.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import com.taltenia.dev.voice.VState
import kotlin.random.Random

/**
 * Built once per frame in Orb: r is half the smaller canvas side, t a phase in [0,1), e the
 * per-state energy.
 */
private data class OrbParams(val c: Offset, val r: Float, val t: Float, val e: Float, val ripple: Float, val state: VState)

private val TWO_PI = 6.2831853f

/**
 * Seed 7 makes the 46 arrays identical on every run; their four values fall in [0,2π),
 * [0.15,0.95), [0.3,1.7) and [0.006,0.018).
 */
private val starSeeds: List<FloatArray> by lazy {
    val r = Random(7)
    List(46) { floatArrayOf(r.nextFloat() * TWO_PI, r.nextFloat() * 0.8f + 0.15f, r.nextFloat() * 1.4f + 0.3f, r.nextFloat() * 0.012f + 0.006f) }
}

/* Pixel grid of a fox sprite, one string per row. */
private val FOX = listOf(
    "#............#",
    "##..........##",
    "###........###",
    "##############",
    "##############",
    "##eee####eee##",
    "##eee####eee##",
    "##############",
    ".############.",
    "..##########..",
    "...###nn###...",
    "....######....",
)

@Composable
fun Orb(state: VState, level: Float, orbSize: Dp, modifier: Modifier = Modifier, style: String = DevColors.orbStyle) {
    val inf = rememberInfiniteTransition(label = "orb")
    // t sweeps 0 to 1 linearly every 12 seconds, then jumps back to 0.
    val t by inf.animateFloat(0f, 1f, infiniteRepeatable(tween(12000, easing = LinearEasing)), label = "t")
    // beat rises and falls over 420 ms each way, so it pulses rather than snapping back.
    val beat by inf.animateFloat(0f, 1f, infiniteRepeatable(tween(420, easing = FastOutSlowInEasing), RepeatMode.Reverse), label = "beat")
    val ripple by inf.animateFloat(0f, 1f, infiniteRepeatable(tween(1800, easing = LinearEasing)), label = "ripple")
    // Eases level changes over 140 ms so a jumpy level does not make the orb flicker.
    val lv by animateFloatAsState(level, tween(140), label = "lv")

    Canvas(modifier.size(orbSize)) {
        // In Listening, a level of 0.5 gives 0.25 + 0.475 = 0.725; Speaking swings between 0.45
        // and 0.85 with beat.
        val energy = when (state) {
            VState.Listening -> 0.25f + lv * 0.95f
            VState.Speaking -> 0.45f + beat * 0.4f
            VState.Thinking -> 0.35f
            VState.Idle -> 0.12f
        }
        // thinking spins faster
        val spin = t * (if (state == VState.Thinking) 3f else 1f)
        // The % 1f wraps the tripled Thinking phase, so it completes three turns per 12-second
        // loop.
        val p = OrbParams(Offset(this.size.width / 2f, this.size.height / 2f), this.size.minDimension / 2f, spin % 1f, energy, ripple, state)

        // pick the renderer for the chosen style; unknown styles fall back to aurora
        when (style) {
            "terrarium" -> terrarium(p)
            "astrolabe" -> astrolabe(p)
            "galaxy" -> galaxy(p)
            "liquid" -> liquid(p)
            "nature" -> nature(p)
            "plasma" -> plasma(p)
            "portal" -> portal(p)
            "vortex" -> vortex(p)
            "pixelcat" -> pixelCat(p)
            "biocore" -> biocore(p)
            "chip" -> chipCube(p)
            "face" -> face(p)
            "gold" -> goldOrb(p)
            "halo" -> halo(p)
            "robo" -> robo(p)
            "wave" -> wave(p)
            "bloom" -> bloom(p)
            "brain" -> brain(p)
            "ember" -> ember(p)
            "glass" -> glassOrb(p)
            "pearl" -> pearl(p)
            "prism" -> prism(p)
            "radar" -> radar(p)
            "stars" -> stars(p)
            "mandala" -> mandala(p)
            else -> aurora(p)
        }
    }
}

/* shared helpers */
private fun DrawScope.glow(p: OrbParams, color: Color) {
    // Alpha grows with energy: Idle gives 0.28 + 0.12 × 0.25 = 0.31.
    drawCircle(Brush.radialGradient(
        listOf(color.copy(alpha = 0.28f + p.e * 0.25f), Color.Transparent), p.c, p.r), p.r, p.c)
}
private fun DrawScope.ripples(p: OrbParams, color: Color) {
    if (p.state == VState.Idle) return
    for (k in 0..1) {
        // The two rings sit half a cycle apart: at ripple 0.7 they are at 0.7 and 0.2.
        val k2 = (p.ripple + k * 0.5f) % 1f
        // Each ring grows from 0.6r to r as its alpha fades from 0.35 to 0.
        drawCircle(color.copy(alpha = 0.35f * (1f - k2)), p.r * (0.6f + 0.4f * k2), p.c,
            style = Stroke(p.r * 0.012f))
    }
}
