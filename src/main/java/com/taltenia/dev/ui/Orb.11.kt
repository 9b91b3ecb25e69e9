/*
 * Draws an animated robot mascot into a Compose DrawScope using one OrbParams value. p.c is the
 * anchor point and p.r is the scale for every size and offset, so the whole figure grows and
 * shrinks with r. p.t drives every periodic motion, p.ripple is a separate phase for the disc
 * ripples and the listening pulse, and p.e raises glow strength and mouth opening. p.state picks
 * the speaking, listening, thinking or idle look. Shapes are painted back to front: thruster,
 * disc, body, rings, pods, helmet, visor, then face. Reordering the calls changes which shapes
 * cover which.
 */
package com.taltenia.dev.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import com.taltenia.dev.voice.VState
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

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
