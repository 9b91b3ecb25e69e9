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
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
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
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.Dp
import com.taltenia.dev.voice.VState
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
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
fun Orb(state: VState, level: Float, size: Dp, modifier: Modifier = Modifier, style: String = DevColors.orbStyle) {
    val inf = rememberInfiniteTransition(label = "orb")
    // t sweeps 0 to 1 linearly every 12 seconds, then jumps back to 0.
    val t by inf.animateFloat(0f, 1f, infiniteRepeatable(tween(12000, easing = LinearEasing)), label = "t")
    // beat rises and falls over 420 ms each way, so it pulses rather than snapping back.
    val beat by inf.animateFloat(0f, 1f, infiniteRepeatable(tween(420, easing = FastOutSlowInEasing), RepeatMode.Reverse), label = "beat")
    val ripple by inf.animateFloat(0f, 1f, infiniteRepeatable(tween(1800, easing = LinearEasing)), label = "ripple")
    // Eases level changes over 140 ms so a jumpy level does not make the orb flicker.
    val lv by animateFloatAsState(level, tween(140), label = "lv")

    Canvas(modifier.size(size)) {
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

/*
 * Four private DrawScope extensions each paint one orb style (aurora, plasma, halo, wave) from a
 * single OrbParams value, using the glow and ripples helpers for the outer layers. Every size is a
 * multiple of p.r, and every shape is centred on p.c. p.t drives rotation and phase, while p.e
 * stretches sizes. Each function is a pure draw pass: it keeps no state between calls, so
 * animation comes only from callers changing p.t and p.e from frame to frame.
 */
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

/*
 * Draws three alternative animated orb styles onto a DrawScope, all driven by one OrbParams: its c
 * field is used as the centre, r as the size scale, t as the animation phase and e as an amplitude
 * boost. Each style first calls the shared glow and ripples helpers, then layers its own fills,
 * strokes and highlights in back-to-front order. The prism style builds hexagons through
 * prismPoly. The stars style reads starSeeds, a lazily built list computed once and reused every
 * frame. The liquid style traces its own wobbling outline.
 */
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

/*
 * Draws two animated orb styles onto a Compose DrawScope from an OrbParams. ember paints rotating
 * rays, a gradient core and drifting sparks, and radar paints a disc with rings, a crosshair, a
 * rotating sweep, a ticked rim and blinking contacts. Both call glow first, so its output lies
 * beneath the rest, and every size is a multiple of orb.r around orb.c.
 */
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
        // This needs starSeeds to hold at least 24 seeds, each with at least three values.
        val seed = starSeeds[index]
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

/*
 * Draws two orb styles into a Compose DrawScope from the same OrbParams. Each style paints back to
 * front, so anything drawn later covers what came before. Rotating parts turn around p.c by angles
 * derived from p.t, and sizes scale from p.r. Every rotation sits in its own withTransform block,
 * so it never leaks into later shapes.
 */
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

/*
 * Draws two animated orb styles onto a DrawScope from layered circles, paths and gradients, with
 * every size a multiple of p.r and every position an offset from p.c. Each style first calls glow,
 * and nature ends with ripples, so later shapes paint over earlier ones. p.t feeds sin, cos and a
 * modulo to drive the swaying, blinking and orbiting.
 */
private fun DrawScope.nature(p: OrbParams) {
    val h = p.e
    val water = Color(0xFF34D399)
    val waterDeep = Color(0xFF166534)
    glow(p, water)

    // Shaded main sphere.
    val poolR = p.r * (0.62f + h * 0.03f)
    drawCircle(
        Brush.radialGradient(
            listOf(Color(0xFFBBF7D0), water, waterDeep),
            center = Offset(p.c.x - poolR * 0.3f, p.c.y - poolR * 0.35f),
            radius = poolR * 1.6f
        ),
        poolR, p.c
    )

    // Eight leaves fanned around the centre, each swaying a little.
    for (i in 0 until 8) {
        // Leaf i rests at i * 45 degrees and swings up to 6 degrees either way. Adding i staggers
        // each leaf's phase, and one full swing takes a change of 1 in p.t.
        val deg = i * 45f + sin(p.t * TWO_PI + i) * 6f
        rotate(deg, p.c) {
            val grow = p.r * 0.05f * h
            val leaf = Path().apply {
                // Each leaf is built pointing straight up, and rotate turns it into place. Its
                // base sits just inside the sphere edge, at 0.95 poolR, so it grows from the
                // sphere with no gap, while its tip reaches 0.96 p.r. grow pushes both control
                // points outward, widening the leaf as p.e rises.
                moveTo(p.c.x, p.c.y - poolR * 0.95f)
                quadraticBezierTo(p.c.x + p.r * 0.16f, p.c.y - p.r * 0.78f - grow, p.c.x, p.c.y - p.r * 0.96f)
                quadraticBezierTo(p.c.x - p.r * 0.16f, p.c.y - p.r * 0.78f - grow, p.c.x, p.c.y - poolR * 0.95f)
                close()
            }
            drawPath(
                leaf,
                Brush.verticalGradient(listOf(Color(0xFF86EFAC), Color(0xFF15803D)), p.c.y - p.r, p.c.y - poolR)
            )
        }
    }
    // Highlight on the sphere.
    val discC = Offset(p.c.x - poolR * 0.35f, p.c.y - poolR * 0.4f)
    // Sits near the sphere gradient's bright centre, up and left of p.c.
    drawCircle(Color.White.copy(alpha = 0.35f), poolR * 0.12f, discC)
    ripples(p, water)
}

private fun DrawScope.terrarium(p: OrbParams) {
    val glass = Color(0xFFE9B44C)
    val water = DevColors.cyan
    glow(p, glass)

    // A rounded glass tank.
    val w = p.r * 0.95f
    // The gradient runs from p.c out to w, the same radius as the circle, so it spans the whole
    // tank.
    drawCircle(Brush.radialGradient(listOf(Color(0x22FFFFFF), Color(0x113A6EA5), Color(0x55BFE6FF)), p.c, w), w, p.c)
    drawCircle(
        Color.White.copy(alpha = 0.35f), w, p.c,
        style = Stroke(width = p.r * 0.015f)
    )

    // 4 shelves; higher shelves hold fewer pets.
    val shelves = 4
    for (s in 0 until shelves) {
        val sw = p.r * (1.15f - s * 0.22f)
        val sh = p.r * 0.2f
        val sx = p.c.x - sw / 2f
        // Each shelf rises by 0.2 p.r, exactly its height sh, so the shelves stack edge to edge.
        // Each is also 0.22 p.r narrower, from 1.15 p.r at the bottom to 0.49 p.r on top.
        val sy = p.c.y + p.r * 0.42f - s * p.r * 0.2f
        drawRoundRect(
            Brush.verticalGradient(listOf(Color(0xFF8A6A2E), Color(0xFF2A2013)), sy, sy + sh),
            Offset(sx, sy), Size(sw, sh),
            CornerRadius(p.r * 0.04f)
        )
        // Stroked after the fill on the same rect, so the outline stays on top.
        drawRoundRect(glass.copy(alpha = 0.7f), Offset(sx, sy), Size(sw, sh), CornerRadius(p.r * 0.04f), style = Stroke(p.r * 0.008f))
        // Pets: dots that light up in a moving pattern.
        val count = (3 - s) + 3
        for (n in 0 until count) {
            // Splits the shelf into count + 1 equal gaps, so no dot touches an end.
            val px = sx + (n + 1f) * sw / (count + 1f)
            // A dot is lit for 1.4 of every 3 units, just under half the time, and the cycle
            // repeats each 0.5 of p.t. Adding n and s shifts neighbouring dots, so the lit ones
            // seem to travel.
            val hop = ((p.t * 6f + n + s) % 3f) < 1.4f
            val col = if (hop) water else glass
            drawCircle(col.copy(alpha = if (hop) 0.95f else 0.5f), p.r * 0.014f, Offset(px, sy + sh / 2f))
        }
    }
    // Glowing crystal in the middle.
    drawCircle(
        Brush.radialGradient(listOf(water.copy(alpha = 0.6f), Color.Transparent), center = Offset(p.c.x, p.c.y), radius = p.r * (0.2f + p.e * 0.04f) * 2.2f),
        p.r * (0.2f + p.e * 0.04f) * 2.2f, p.c
    )
    // The glow above repeats this expression times 2.2. With p.e = 1, oR is 0.24 p.r and the glow
    // reaches 0.528 p.r.
    val oR = p.r * (0.2f + p.e * 0.04f)
    drawPath(
        Path().apply {
            // Kite shape: the top is 1.2 oR above centre, the bottom 0.9 oR below, and the sides
            // 0.7 oR out at 0.1 oR above centre.
            moveTo(p.c.x, p.c.y - oR * 1.2f)
            lineTo(p.c.x + oR * 0.7f, p.c.y - oR * 0.1f)
            lineTo(p.c.x, p.c.y + oR * 0.9f)
            lineTo(p.c.x - oR * 0.7f, p.c.y - oR * 0.1f)
            close()
        },
        Brush.verticalGradient(listOf(Color(0xFFE7FFFF), water), p.c.y - oR, p.c.y + oR)
    )
    // Three sparkles orbiting the crystal.
    for (k in 0 until 3) {
        // The sparkles turn 1, 1.3 and 1.6 times per unit of p.t, starting 2.1 radians apart. They
        // follow an ellipse 0.72 p.r wide and 0.3 p.r tall, centred 0.1 p.r above p.c.
        val a = p.t * TWO_PI * (1f + k * 0.3f) + k * 2.1f
        drawCircle(Color.White.copy(alpha = 0.85f), p.r * 0.017f, Offset(p.c.x + cos(a) * p.r * 0.72f, p.c.y + sin(a) * p.r * 0.3f - p.r * 0.1f))
    }
    // Highlight arc on the glass.
    drawArc(
        Color.White.copy(alpha = 0.5f), 200f, 50f, false,
        Offset(p.c.x - p.r * 0.85f, p.c.y - p.r * 0.85f), Size(p.r * 1.7f, p.r * 1.7f),
        style = Stroke(width = p.r * 0.03f, cap = StrokeCap.Round)
    )
}

/*
 * Draws three animated orb styles onto a Compose DrawScope from one OrbParams value: a lobed brain
 * outline holding a linked node network, a rotating rainbow glass sphere with a counter-rotating
 * arc, and a pearl with a turning sheen and S-shaped highlight. Every shape is sized as a fraction
 * of p.r and placed around p.c, and p.t feeds rotation angles and pulse phases, so redrawing with
 * a new p.t moves them. brain takes its shape from brainOutline and uses a fixed-seed Random, so
 * its nodes stay put between frames.
 */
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

/*
 * Draws two private orb styles onto a Compose DrawScope from one OrbParams value: a red swirling
 * vortex with white rings and a black disc, and a chip-and-diamond stack with a hovering glowing
 * sphere. Shapes are painted in call order, so later ones cover earlier ones. Sizes and strokes
 * are multiples of p.r, and motion comes from sin of p.t.
 */
private fun DrawScope.vortex(p: OrbParams) {
    // base glow
    drawCircle(
        Brush.radialGradient(
            listOf(
                Color(0xFFFF2D3D).copy(alpha = 0.35f + 0.2f * p.e),
                Color.Transparent
            ),
            center = p.c, radius = p.r
        ),
        radius = p.r, center = p.c
    )
    // swirl streaks
    val lines = 140
    // Start angles are spaced 2π/140 apart and shifted by p.t·π, so the swirl turns half a
    // revolution for each unit of p.t.
    repeat(lines) { i ->
        val a0 = (i * TWO_PI / lines) + p.t * TWO_PI * 0.5f
        // sin(i·1.7) keeps the inner radius between 0.41 and 0.51 of p.r.
        val rIn = p.r * (0.46f + (sin(i * 1.7f) * 0.05f))
        // (i·7)%5 cycles through 0..4, which gives rOut from 0.96 down to 0.88 of p.r. For
        // example, i=1 gives 2 and rOut=0.92·p.r.
        val rOut = p.r * (0.96f - ((i * 7) % 5) * 0.10f / 5f)
        val path = Path().apply {
            moveTo(p.c.x + cos(a0) * rIn, p.c.y + sin(a0) * rIn)
            val ctrlR = (rIn + rOut) / 2f
            // The control point sits 0.55 rad ahead and the end 1.1 rad ahead, so every streak
            // bends the same way.
            quadraticBezierTo(
                p.c.x + cos(a0 + 0.55f) * ctrlR,
                p.c.y + sin(a0 + 0.55f) * ctrlR,
                p.c.x + cos(a0 + 1.1f) * rOut,
                p.c.y + sin(a0 + 1.1f) * rOut
            )
        }
        drawPath(
            path, Color(0xFFFF2D3D).copy(alpha = 0.3f),
            style = Stroke(width = p.r * 0.006f)
        )
    }
    // white rings
    repeat(4) { k ->
        val rr = p.r * (0.5f + k * 0.012f)
        // Ring k=0 has alpha 0.48 and stroke 0.07·p.r. Ring k=3 drops to alpha 0.18 and stroke
        // 0.025·p.r.
        drawCircle(
            Color.White.copy(alpha = 0.18f + (3 - k) * 0.1f),
            radius = rr, center = p.c,
            style = Stroke(width = p.r * (0.07f - k * 0.015f))
        )
    }
    // dark iris
    drawCircle(
        Color.Black, radius = p.r * (0.43f - p.e * 0.02f), center = p.c
    )
}

/**
 * Fills a rhombus of width w and height h around c, then strokes the same path so the outline
 * stays on top.
 */
private fun DrawScope.diamond(c: Offset, w: Float, h: Float, fill: Color, line: Color, sw: Float) {
    val path = Path().apply {
        moveTo(c.x, c.y - h / 2); lineTo(c.x + w / 2, c.y); lineTo(c.x, c.y + h / 2); lineTo(
        c.x - w / 2,
        c.y
    ); close()
    }
    drawPath(path, fill)
    drawPath(path, line, style = Stroke(width = sw))
}

private fun DrawScope.chipCube(p: OrbParams) {
    val c1 = DevColors.cyan
    val c2 = DevColors.violet
    val base = Offset(p.c.x, p.c.y + p.r * 0.30f)

    // chip body columns
    listOf(-1f, 1f).forEach { sgn ->
        val x = p.c.x + p.r * sgn * 0.34f
        // The fill and the outline share one rect, centred 0.34·p.r left or right.
        drawRect(
            c1.copy(alpha = 0.12f),
            topLeft = Offset(x - p.r * 0.17f, p.c.y - p.r * 0.62f),
            size = androidx.compose.ui.geometry.Size(p.r * 0.34f, p.r * 0.55f)
        )
        drawRect(
            c1.copy(alpha = 0.6f),
            topLeft = Offset(x - p.r * 0.17f, p.c.y - p.r * 0.62f),
            size = androidx.compose.ui.geometry.Size(p.r * 0.34f, p.r * 0.55f),
            style = Stroke(width = p.r * 0.006f)
        )
        // micro lines
        repeat(5) { k ->
            val ly = p.c.y - p.r * 0.56f + k * p.r * 0.10f
            // k%3 varies the line lengths: 0.16, 0.21 and 0.26 of p.r.
            drawLine(
                c1.copy(alpha = 0.5f),
                start = Offset(x - p.r * 0.12f, ly),
                end = Offset(x + (p.r * (0.04f + (k % 3) * 0.05f)), ly),
                strokeWidth = p.r * 0.005f
            )
        }
    }
    // diamond powerband (stacked)
    for (i in 4 downTo 0) {
        // Counting down draws the widest band (i=0) last and on top. The band at i=4 is 0.7·p.r
        // wide and 0.28·p.r lower.
        val w = p.r * (1.5f - i * 0.20f)
        val yy = base.y + i * p.r * 0.07f
        diamond(
            Offset(base.x, yy), w, w * 0.42f,
            Color(0xFF0A1030).copy(alpha = 0.85f),
            (if (i % 2 == 0) c2 else c1).copy(alpha = 0.9f),
            p.r * 0.01f
        )
    }
    // top gem
    diamond(
        Offset(base.x, base.y - p.r * 0.02f), p.r * 0.6f, p.r * 0.26f,
        c2.copy(alpha = 0.25f), c1, p.r * 0.012f
    )
    // floating core
    val hover = sin(p.t * TWO_PI * 3f) * p.r * 0.02f * (1f + p.e)
    // Three cycles per unit of p.t, with amplitude 0.02·p.r scaled by 1+p.e.
    val oc = Offset(p.c.x, p.c.y - p.r * 0.06f + hover)
    drawCircle(
        Brush.radialGradient(
            listOf(c1.copy(alpha = 0.5f), Color.Transparent),
            center = oc, radius = p.r * 0.45f
        ), radius = p.r * 0.45f, center = oc
    )
    // Moving the gradient centre up and left puts the light spot off-centre.
    drawCircle(
        Brush.radialGradient(
            listOf(Color(0xFFE9F6FF), c1, c2),
            center = Offset(oc.x - p.r * 0.05f, oc.y - p.r * 0.06f), radius = p.r * 0.22f
        ),
        radius = p.r * (0.19f + p.e * 0.02f), center = oc
    )
}

/*
 * Two private DrawScope extensions draw animated orb styles from a single OrbParams. p.c is the
 * centre and p.r is the scale for every offset and stroke width. p.t is a phase counted in cycles,
 * which TWO_PI turns into radians. p.e enlarges the petals and the band strokes. Each routine
 * calls glow first and then layers its shapes, since DrawScope paints in call order. Neither
 * routine keeps state, so each frame depends only on the params passed in.
 */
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

/*
 * Draws an animated robot mascot into a Compose DrawScope using one OrbParams value. p.c is the
 * anchor point and p.r is the scale for every size and offset, so the whole figure grows and
 * shrinks with r. p.t drives every periodic motion, p.ripple is a separate phase for the disc
 * ripples and the listening pulse, and p.e raises glow strength and mouth opening. p.state picks
 * the speaking, listening, thinking or idle look. Shapes are painted back to front: thruster,
 * disc, body, rings, pods, helmet, visor, then face. Reordering the calls changes which shapes
 * cover which.
 */
// Draws the robot character: hover base, body, orbit rings, side pods, helmet, visor and face.
private fun DrawScope.robo(p: OrbParams) {
    val r = p.r
    val t = p.t
    // tau is 2π as a Float, so sin(t * tau * n) completes n full cycles each time t grows by 1.
    val tau = (2f * Math.PI).toFloat()
    // secs rescales t for the blink and particle timers; for example, t = 0.25 gives secs = 3.
    val secs = t * 12.0f
    // Vertical float of ±2.8% of r at six cycles per unit of t; with r = 100 the robot moves about
    // ±2.8 px.
    val bob = sin(t * tau * 6f) * r * 0.028f
    val cx = p.c.x
    // Everything above the base is placed from cy, while the glows, shadow and base level use
    // p.c.y, so only the robot itself bobs.
    val cy = p.c.y - r * 0.08f + bob // whole robot floats

    // palette
    val blue = Color(0xFF3B6BFF); val cyan = Color(0xFF22D3EE)
    val violet = Color(0xFFA855F7); val pink = Color(0xFFFF6FB5)

    // ---- states
    val speaking = p.state == VState.Speaking
    val listening = p.state == VState.Listening
    val thinking = p.state == VState.Thinking

    // ambient glow
    roboGlow(p.c, r, blue, p.e * 0.2f + 0.3f)
    // soft ground shadow
    roboGlow(Offset(cx, p.c.y + 0.85f * r), r * 0.9f, violet, 0.22f)

    // ============ THRUSTER + JET PARTICLES (behind everything) ============
    val by = p.c.y + 0.9f * r
    // exhaust cone
    val cone = Path().apply {
        moveTo(cx - 0.55f * r, by)
        lineTo(cx - r * 0.2f, 0.42f * r + cy)
        lineTo(cx + r * 0.2f, 0.42f * r + cy)
        lineTo(cx + 0.55f * r, by)
        close()
    }
    // The gradient runs from transparent at the cone top to a stronger blue at the base, so the
    // exhaust fades toward the body.
    drawPath(
        cone,
        Brush.verticalGradient(
            listOf(cyan.copy(alpha = 0f), cyan.copy(alpha = 0.22f), blue.copy(alpha = 0.4f)),
            cy + 0.42f * r, by
        )
    )
    // rising thruster particles
    for (i in 0 until 9) {
        // The horizontal spread comes from (i*53)%100, so each particle keeps the same offset
        // every frame; i = 1 gives 0.53, i = 2 gives 0.06.
        val rnd = ((i * 53) % 100) / 100f
        // Speeds cycle through 0.5, 0.75 and 1.0 as i % 3 goes 0, 1, 2.
        val speed = 0.5f + (i % 3) * 0.25f
        // ph loops from 0 to 1, and the i*0.37 offset staggers the particles so they do not rise
        // together.
        val ph = ((secs * speed + i * 0.37f) % 1f)
        // The horizontal spread narrows to half its width as ph reaches 1, pulling particles
        // inward while they climb.
        val px = cx + ((rnd - 0.5f) * r * 0.8f * (1f - ph * 0.5f))
        // py moves from by at ph = 0 up to cy + 0.5r at ph = 1, the lower part of the body.
        val py = by - (by - (cy + r * 0.5f)) * ph
        // Alpha fades from 0.8 at the base to 0 at the top of the climb.
        val a = (1f - ph) * 0.8f
        drawCircle(
            cyan.copy(alpha = a), r * (0.012f + (i % 3) * 0.004f),
            Offset(px, py)
        )
        // Only even-index particles get a short streak trailing 0.07r below them.
        if (i % 2 == 0) drawLine(
            cyan.copy(alpha = a * 0.5f), Offset(px, py),
            Offset(px, py + 0.07f * r), strokeWidth = r * 0.008f
        )
    }

    // ============ HOVER DISC ============
    // base disc
    drawOval(
        Brush.verticalGradient(
            listOf(Color(0xFF1A1F4A), Color(0xFF05061A)),
            by - r * 0.1f, by + 0.22f * r
        ),
        Offset(cx - 0.72f * r, by - r * 0.1f), Size(1.44f * r, r * 0.34f)
    )
    // The gradient rim outlines exactly the same oval as the dark base fill.
    drawOval(
        Brush.horizontalGradient(listOf(violet, cyan, blue, violet)),
        Offset(cx - 0.72f * r, by - r * 0.1f), Size(1.44f * r, r * 0.34f),
        style = Stroke(r * 0.028f)
    )
    // energy core light
    drawOval(
        Brush.radialGradient(listOf(Color.White, cyan, blue.copy(alpha = 0.2f)), Offset(cx, by + 0.04f * r), r * 0.3f),
        Offset(cx - r * 0.34f, by - 0.045f * r), Size(0.68f * r, 0.17f * r)
    )
    // ripple ellipses pulsing out
    for (k in 0 until 3) {
        // The three rings are a third of a phase apart; for example, with ripple = 0.5, ring k = 1
        // has ph ≈ 0.833 and half-width w ≈ 0.65r.
        val ph = ((p.ripple + k / 3f) % 1f)
        val w = (0.42f * ph + 0.3f) * r
        // Height is 26% of width, so the ring reads as an ellipse lying flat under the disc.
        val h = 0.26f * w
        drawOval(
            cyan.copy(alpha = (1f - ph) * 0.8f),
            Offset(cx - w, by + r * 0.04f - h), Size(w * 2f, h * 2f),
            style = Stroke(r * 0.012f)
        )
    }

    // ============ BODY ============
    drawOval(
        Brush.radialGradient(
            listOf(Color.White, Color(0xFFD5DBF5), Color(0xFF8E9AD0)),
            Offset(cx - r * 0.08f, r * 0.5f + cy), r * 0.42f
        ),
        Offset(cx - r * 0.34f, r * 0.34f + cy), Size(r * 0.68f, r * 0.5f)
    )
    // chest screen
    drawRoundRect(
        Color(0xFF080B26), Offset(cx - r * 0.2f, r * 0.44f + cy),
        Size(r * 0.4f, r * 0.28f), CornerRadius(r * 0.1f)
    )
    // The outline reuses the fill's offset, size and corners so the two line up.
    drawRoundRect(
        Brush.linearGradient(listOf(cyan.copy(alpha = 0.8f), violet.copy(alpha = 0.8f))),
        Offset(cx - r * 0.2f, r * 0.44f + cy), Size(r * 0.4f, r * 0.28f), CornerRadius(r * 0.1f),
        style = Stroke(0.01f * r)
    )
    // play icon on the screen
    val tri = Path().apply {
        moveTo(cx - 0.055f * r, r * 0.5f + cy)
        lineTo(cx + 0.075f * r, 0.58f * r + cy)
        lineTo(cx - 0.055f * r, 0.66f * r + cy)
        close()
    }
    // The glow is drawn before the triangle so the white outline stays on top.
    roboGlow(Offset(cx, r * 0.58f + cy), r * 0.14f, cyan, 0.5f)
    drawPath(tri, Color.White, style = Stroke(0.016f * r))

    // ============ ORBIT RINGS (counter-rotating) ============
    for (k in 0 until 2) {
        // The inner ring (k = 1) is narrower (0.59r against 0.66r) and taller (0.15r against
        // 0.13r) than the outer one.
        val rw = r * (0.66f - k * 0.07f)
        val rh = (k * 0.02f + 0.13f) * r
        // rot has opposite signs for the two rings, and the applied angle is rot * 0.08, so one
        // unit of t turns each ring 172.8° in opposite directions.
        val rot = t * 360f * 6f * (if (k == 0) 1f else -1f)
        // Rotation pivots on the ring centre (cx, cy + 0.4r), so each ring spins in place around
        // the body.
        rotate(rot * 0.08f, Offset(cx, r * 0.4f + cy)) {
            drawOval(
                Brush.sweepGradient(
                    listOf(
                        cyan.copy(alpha = 0f), cyan, violet,
                        pink.copy(alpha = 0.2f), cyan.copy(alpha = 0f)
                    ),
                    Offset(cx, cy + r * 0.4f)
                ),
                Offset(cx - rw, r * 0.4f + cy - rh), Size(rw * 2f, rh * 2f),
                style = Stroke(r * (0.022f - k * 0.008f), cap = StrokeCap.Round)
            )
        }
    }

    // ============ SIDE PODS ============
    for (side in listOf(-1f, 1f)) {
        val hx = cx + side * r * 0.7f
        val hy = cy - 0.04f * r
        // When listening, the pulse is 0.5 plus half of ripple; when idle it stays at 0.6; when
        // speaking it follows a sine between 0 and 1 at 60 cycles per unit of t.
        val pulse = if (listening) p.ripple * 0.5f + 0.5f
        else if (!speaking) 0.6f
        else sin(t * tau * 60f) * 0.5f + 0.5f
        roboGlow(Offset(hx, hy), r * 0.34f, violet, pulse * 0.3f + 0.35f)
        drawOval(
            Brush.verticalGradient(
                listOf(Color(0xFF2A3166), Color(0xFF05071A)),
                hy - r * 0.28f, hy + r * 0.28f
            ),
            Offset(hx - r * 0.16f, hy - r * 0.28f), Size(r * 0.32f, 0.56f * r)
        )
        // Three nested rings shrink with each k and alternate violet and cyan; their alpha follows
        // the pulse.
        for (k in 0 until 3) {
            val w = r * (0.12f - k * 0.034f)
            val h = r * (0.23f - k * 0.06f)
            drawOval(
                (if (k % 2 == 0) violet else cyan).copy(alpha = pulse * 0.5f + 0.45f),
                Offset(hx - w, hy - h), Size(w * 2f, h * 2f),
                style = Stroke(r * 0.018f)
            )
        }
        // Small translucent highlight on the pod's upper-left edge.
        drawOval(
            Color.White.copy(alpha = 0.25f),
            Offset(hx - r * 0.11f, hy - r * 0.24f), Size(r * 0.07f, 0.14f * r)
        )
    }

    // ============ HELMET ============
    val hl = Offset(cx - r * 0.62f, cy - r * 0.7f)
    // The shell spans 1.28r across, from cy - 0.64r down to cy + 0.42r.
    drawRoundRect(
        Brush.radialGradient(
            listOf(Color.White, Color(0xFFEAEDFB), Color(0xFFB4BDE6), Color(0xFF7C88C4)),
            hl, r * 1.6f
        ),
        Offset(cx - r * 0.64f, cy - r * 0.64f), Size(r * 1.28f, 1.06f * r), CornerRadius(r * 0.48f)
    )
    // The rim stroke reuses the shell geometry, and its gradient fades in toward the lower right.
    drawRoundRect(
        Brush.linearGradient(
            listOf(Color.Transparent, blue.copy(alpha = 0.85f), cyan.copy(alpha = 0.9f)),
            Offset(cx - r * 0.2f, cy - r * 0.2f), Offset(cx + r * 0.7f, r * 0.5f + cy)
        ),
        Offset(cx - r * 0.64f, cy - r * 0.64f), Size(r * 1.28f, 1.06f * r), CornerRadius(r * 0.48f),
        style = Stroke(0.022f * r)
    )
    // helmet seams
    drawArc(
        Color(0xFF7C88C4).copy(alpha = 0.6f), 200f, 60f, false,
        Offset(cx - r * 0.5f, cy - r * 0.6f), Size(r * 1.0f, 0.9f * r),
        style = Stroke(r * 0.008f)
    )
    drawLine(
        Color(0xFF7C88C4).copy(alpha = 0.5f), Offset(cx - r * 0.18f, cy - r * 0.63f),
        Offset(cx - r * 0.12f, cy - r * 0.52f), strokeWidth = r * 0.008f
    )
    drawLine(
        Color(0xFF7C88C4).copy(alpha = 0.5f), Offset(cx + r * 0.2f, cy - r * 0.63f),
        Offset(cx + r * 0.14f, cy - r * 0.52f), strokeWidth = r * 0.008f
    )

    // ============ GLOWING HEAD BADGE ============
    val gemY = cy - r * 0.54f; val gemX = cx
    // The badge glow strengthens with p.e, like the ambient glow.
    roboGlow(Offset(gemX, gemY), r * 0.14f, cyan, p.e * 0.2f + 0.35f)
    drawRoundRect(
        Color(0xFF0A0E2E), Offset(gemX - 0.12f * r, cy - r * 0.6f),
        Size(0.24f * r, 0.12f * r), CornerRadius(0.06f * r)
    )
    // A small right-pointing triangle centred on gemY, drawn as an outline.
    val badge = Path().apply {
        moveTo(gemX - 0.035f * r, cy - 0.585f * r)
        lineTo(gemX + 0.05f * r, cy - 0.54f * r)
        lineTo(gemX - 0.035f * r, cy - 0.495f * r)
        close()
    }
    drawPath(badge, cyan, style = Stroke(r * 0.013f))

    // ============ VISOR ============
    val vL = cx - r * 0.54f; val vT = cy - r * 0.46f; val vW = r * 1.08f; val vH = r * 0.8f
    drawRoundRect(
        Brush.verticalGradient(
            listOf(Color(0xFF1A2160), Color(0xFF070A2A), Color(0xFF010208)),
            vT, vT + vH
        ), Offset(vL, vT), Size(vW, vH), CornerRadius(0.36f * r)
    )
    // glossy highlight
    drawRoundRect(
        Brush.linearGradient(
            listOf(Color.White.copy(alpha = 0.16f), Color.Transparent), Offset(vL, vT),
            Offset(vW * 0.5f + vL, vT + vH * 0.6f)
        ), Offset(0.03f * r + vL, vT + 0.03f * r), Size(vW * 0.6f, vH * 0.4f),
        CornerRadius(0.24f * r)
    )
    // neon rim
    drawRoundRect(
        Brush.horizontalGradient(
            listOf(
                cyan.copy(alpha = 0.85f), blue.copy(alpha = 0.6f),
                violet.copy(alpha = 0.85f)
            )
        ), Offset(vL, vT), Size(vW, vH), CornerRadius(0.36f * r), style = Stroke(r * 0.016f)
    )

    // eyes: regular blink plus a second one on a longer cycle
    val cycle = secs % 3.5f / 3.5f
    var open = 1f
    if (cycle > 0.93f) {
        open = 1f - sin((cycle - 0.93f) / 0.07f * PI.toFloat()) * 0.97f
    }
    // A second, rarer blink runs on a 10.5-unit period, inside the window 0.36 to 0.40.
    val cycle2 = secs % 10.5f / 10.5f
    if (cycle2 in 0.36f..0.4f) {
        // min keeps whichever blink is more closed when the two overlap.
        open = min(open, 1f - sin((cycle2 - 0.36f) / 0.04f * PI.toFloat()) * 0.97f)
    }
    // gaze offset
    val gx = if (thinking) sin(t * tau * 12f) * r * 0.05f else sin(t * tau * 3f) * r * 0.028f
    val gy = if (thinking) -r * 0.05f else cos(t * tau * 4f) * r * 0.012f
    val eyeY = cy - 0.07f * r + gy
    for (side in listOf(-1f, 1f)) {
        val ex = cx + side * r * 0.265f + gx
        val ew = r * 0.185f
        // Eye height shrinks with open, and speaking squints it by 8%; the extra 0.012r leaves a
        // sliver, so open = 0.03 still gives about 0.019r.
        val eh = 0.24f * r * (if (speaking) 0.92f else 1f) * open + r * 0.012f
        roboGlow(Offset(ex, eyeY), ew * 2f, blue, 0.35f)
        drawOval(
            Brush.radialGradient(
                listOf(
                    Color(0xFFCFE2FF), Color(0xFF4F86FF),
                    Color(0xFF1B2BB0), Color(0xFF0B1255)
                ), Offset(ex, eyeY + eh * 0.2f), ew * 1.5f
            ), Offset(ex - ew, eyeY - eh), Size(ew * 2f, eh * 2f)
        )
        // Pupils, highlights and lashes are drawn only when open > 0.3, so a nearly shut eye shows
        // just the flat shape.
        if (open > 0.3f) {
            drawOval(
                Color(0xFF0A1170).copy(alpha = 0.9f),
                Offset(ex - 0.52f * ew, eyeY - 0.46f * eh), Size(1.04f * ew, 0.92f * eh)
            )
            drawOval(
                Color(0xFF050835),
                Offset(ex - ew * 0.3f, eyeY - eh * 0.28f), Size(ew * 0.6f, 0.56f * eh)
            )
            // Highlight radii scale with open, so they shrink as the lid closes.
            drawCircle(Color.White, 0.36f * ew * open, Offset(ex - 0.36f * ew, eyeY - 0.38f * eh))
            drawCircle(
                Color.White.copy(alpha = 0.85f), 0.16f * ew * open,
                Offset(ex + ew * 0.4f, eyeY + eh * 0.34f)
            )
            drawCircle(
                cyan.copy(alpha = 0.7f), ew * 0.1f * open,
                Offset(ex + ew * 0.12f, eyeY + 0.56f * eh)
            )
            // lashes
            val lx = ex + side * ew * 0.92f
            drawLine(
                Color(0xFF9CC4FF), Offset(lx, eyeY - 0.55f * eh),
                Offset(lx + side * ew * 0.28f, eyeY - eh * 0.8f),
                strokeWidth = r * 0.012f, cap = StrokeCap.Round
            )
            drawLine(
                Color(0xFF9CC4FF), Offset(lx - side * ew * 0.08f, eyeY - 0.25f * eh),
                Offset(lx + side * ew * 0.3f, eyeY - 0.38f * eh), strokeWidth = r * 0.01f,
                cap = StrokeCap.Round
            )
        }
        // animated brow arc over eye
        val lift = if (listening) 0.05f * r else if (!speaking) 0f else 0.03f * r
        // The arc sweeps from 200° to 340°, the upper part of its oval, and its top follows eh, so
        // the brow drops with each blink.
        drawArc(
            Color(0xFF9CC4FF).copy(alpha = 0.8f), 200f, 140f,
            false, Offset(ex - ew * 0.8f, eyeY - eh - 0.16f * r - lift), Size(1.6f * ew, 0.14f * r),
            style = Stroke(r * 0.012f, cap = StrokeCap.Round)
        )
    }
    // cheeks
    if (speaking || listening) {
        for (side in listOf(-1f, 1f)) {
            drawOval(
                pink.copy(alpha = 0.3f),
                Offset(cx + side * r * 0.4f - 0.075f * r, cy + r * 0.12f), Size(0.15f * r, 0.065f * r)
            )
        }
    }
    // mouth
    val my = r * 0.2f + cy
    roboGlow(Offset(cx, my), r * 0.2f, cyan, 0.4f)
    if (speaking) {
        // The sine at 90 cycles is mapped into 0.25 to 1, then scaled by p.e + 0.4; with p.e = 0.6
        // at the sine peak, talk = 1.
        val talk = ((sin(t * tau * 90f) * 0.5f + 0.5f) * 0.75f + 0.25f) * (p.e + 0.4f)
        // Clamping talk keeps the mouth half-height between 0.03r and 0.13r however large p.e is.
        val mh = (talk.coerceIn(0f, 1f) * 0.1f + 0.03f) * r
        drawOval(
            Brush.verticalGradient(listOf(Color(0xFF06141F), cyan), my - mh, my + mh),
            Offset(cx - 0.11f * r, my - mh), Size(0.22f * r, mh * 2f)
        )
        // The pink tongue oval sits in the lower part of the open mouth and scales with mh.
        drawOval(
            Color(0xFFFF7AA8).copy(alpha = 0.85f), Offset(cx - 0.06f * r, my + mh * 0.1f),
            Size(r * 0.12f, mh * 0.8f)
        )
    } else if (listening) {
        // When listening, the mouth is a small round outline.
        drawOval(
            cyan, Offset(cx - 0.05f * r, my - 0.035f * r), Size(r * 0.1f, r * 0.08f),
            style = Stroke(r * 0.022f)
        )
    } else {
        // gentle smile
        drawArc(
            cyan, 12f, 156f, false, Offset(cx - 0.11f * r, my - r * 0.08f),
            Size(0.22f * r, 0.15f * r), style = Stroke(r * 0.03f, cap = StrokeCap.Round)
        )
    }

    // thinking dots above head
    if (thinking) for (q in 0 until 3) {
        // Each dot lags the previous one by 1.3 rad, making a travelling wave, and alpha stays
        // between 0.35 and 1.
        val a = (sin(t * tau * 24f - q * 1.3f) * 0.5f + 0.5f) * 0.65f + 0.35f
        drawCircle(
            cyan.copy(alpha = a), r * 0.028f,
            Offset(cx + (q - 1) * r * 0.1f, cy - 0.78f * r)
        )
    }
    // floating sparkles
    for (q in 0 until 6) {
        // Six sparkles are spaced 1.05 rad apart and orbit half a turn per unit of t.
        val ang = q * 1.05f + t * tau * 0.5f
        // Sparkles use p.c rather than cy, so they do not bob; odd indices sit at 0.9r
        // horizontally and even ones at 0.8r.
        val sx = p.c.x + cos(ang) * r * ((q % 2) * 0.1f + 0.8f)
        val sy = p.c.y + sin(ang) * r * 0.55f - r * 0.1f
        // Twinkle alpha ranges from 0.25 to 1, and the q*2 offset keeps the sparkles out of step
        // with one another.
        val a = (sin(t * tau * 20f + q * 2f) * 0.5f + 0.5f) * 0.75f + 0.25f
        val sz = 0.03f * r
        drawLine(Color.White.copy(alpha = a), Offset(sx - sz, sy), Offset(sx + sz, sy), strokeWidth = r * 0.008f)
        drawLine(Color.White.copy(alpha = a), Offset(sx, sy - sz), Offset(sx, sy + sz), strokeWidth = r * 0.008f)
    }
}

/*
 * Draws two orb avatar styles and a radial-glow helper onto a Compose DrawScope, with every size a
 * multiple of p.r and every position offset from p.c. portal calls glow, then adds four dashed
 * counter-rotating rings, sixteen orbiting dots, a gradient body with blinking eyes and a tip, and
 * rising dots while p.state is Speaking. pixelCat clips to a circle, then paints a grid, the FOX
 * character map and a sweeping scan bar. It strokes the border after the clip.
 */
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
