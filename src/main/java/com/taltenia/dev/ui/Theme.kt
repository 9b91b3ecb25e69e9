/*
 * Sets up the app's Material 3 theme and an animated full-screen backdrop, both drawing their
 * colours from DevColors. DevTheme reads DevColors.isLight once per composition. It uses that
 * flag to pick the light or dark colour scheme and to set the system bar icon style.
 * AuroraBackdrop runs one looping animation value that moves three blurred colour blobs. In dark
 * mode only, it adds twinkling stars and a mountain silhouette.
 */
package com.taltenia.dev.ui

import android.app.Activity
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

@Composable
fun DevTheme(content: @Composable () -> Unit) {
    // Side effect is wrapped so it can NEVER crash during composition.
    val view = LocalView.current
    val light = DevColors.isLight
    // SideEffect runs after each successful composition, so the bar styling tracks the current
    // light flag; if the view's context is not an Activity, the window is null and nothing
    // changes.
    SideEffect {
        try {
            val window = (view.context as? Activity)?.window
            if (window != null) {
                val controller = WindowCompat.getInsetsController(window, view)
                controller.isAppearanceLightStatusBars = light
                controller.isAppearanceLightNavigationBars = light
            }
        } catch (_: Exception) { }
    }
    // Both schemes map the same DevColors slots; only onPrimary differs, white on light and a
    // fixed dark colour on dark.
    val scheme = if (light) lightColorScheme(
        primary = DevColors.violet, onPrimary = Color.White,
        secondary = DevColors.cyan, background = DevColors.bg,
        onBackground = DevColors.text, surface = DevColors.surface,
        onSurface = DevColors.text, surfaceVariant = DevColors.card,
        onSurfaceVariant = DevColors.muted, outline = DevColors.outline,
    ) else darkColorScheme(
        primary = DevColors.violet, onPrimary = Color(0xFF12082B),
        secondary = DevColors.cyan, background = DevColors.bg,
        onBackground = DevColors.text, surface = DevColors.surface,
        onSurface = DevColors.text, surfaceVariant = DevColors.card,
        onSurfaceVariant = DevColors.muted, outline = DevColors.outline,
    )
    MaterialTheme(colorScheme = scheme, content = content)
}

@Composable
fun AuroraBackdrop(modifier: Modifier = Modifier) {
    val inf = rememberInfiniteTransition(label = "bg")
    // t climbs linearly from 0 to 1 over 32 seconds and restarts; since ang below is t times 2π,
    // every sin/cos term ends where it began, so the jump back is invisible.
    val t by inf.animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(32000, easing = LinearEasing)),
        label = "t"
    )
    val c1 = DevColors.violet
    val c2 = DevColors.cyan
    val c3 = DevColors.pink
    // Dims all blob alphas in light mode, e.g. the violet blob drops from 0.30 to 0.165.
    val k = if (DevColors.isLight) 0.55f else 1f
    Canvas(modifier = modifier.fillMaxSize()) {
        // subtle base
        drawRect(
            brush = Brush.verticalGradient(
                listOf(DevColors.bg, lerp(DevColors.bg, c1, 0.06f), DevColors.bg)
            )
        )
        val w = size.width
        val h = size.height
        val ang = t * 2f * Math.PI.toFloat()

        // Drifting aurora blobs
        fun blob(cx: Float, cy: Float, rad: Float, col: Color, alpha: Float) {
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(col.copy(alpha = alpha), Color.Transparent),
                    center = Offset(cx, cy), radius = rad
                ),
                radius = rad, center = Offset(cx, cy)
            )
        }
        // At t = 0 (ang = 0), this blob sits at (0.15w, 0.21h) with radius 0.95w; the radius is
        // tied to width, so blobs spill well past the edges.
        blob(w * (0.15f + kotlin.math.sin(ang) * 0.15f), h * (0.16f + kotlin.math.cos(ang) * 0.05f), w * 0.95f, c1, 0.30f * k)
        blob(w * (0.90f + kotlin.math.cos(1f + ang) * 0.08f), h * (0.48f + kotlin.math.sin(2f + ang) * 0.07f), w * 0.85f, c2, 0.20f * k)
        blob(w * (0.40f + kotlin.math.sin(4f + ang) * 0.20f), h * (0.95f + kotlin.math.cos(ang) * 0.04f), w * 0.90f, c3, 0.22f * k)

        if (!DevColors.isLight) {
            // Twinkling starfield (night only)
            for (i in 0 until 70) {
                // Multiplying by large constants modulo 1000 scatters stars without a random
                // generator, giving the same layout every frame; e.g. i = 1 gives fx = 0.919 and
                // fy = 0.729 × 0.78 ≈ 0.569.
                val fx = (((i * 7919) % 1000) / 1000f)
                // Scaling by 0.78 keeps every star above 0.78h, higher than the ridge's tallest
                // point at 0.835h.
                val fy = (((i * 104729) % 1000) / 1000f) * 0.78f
                // The brightness factor stays within [0.35, 1.0], so alpha ranges 0.19–0.55; the i
                // × 1.7 phase stops stars pulsing in unison, and 3 × ang gives three pulses per
                // loop.
                val tw = (0.5f + 0.5f * kotlin.math.sin(3f * ang + i * 1.7f)) * 0.65f + 0.35f
                // Radius steps through 0.6, 1.05, 1.5 and 1.95 with i, scaled by width over 420.
                val r = (0.6f + (i % 4) * 0.45f) * (size.width / 420f)
                drawCircle(Color.White.copy(alpha = tw * 0.55f), r, Offset(fx * w, fy * h))
            }
            // Distant mountain silhouette with glowing ridge
            val ridge = Path().apply {
                // The polygon starts and ends on the bottom edge, and every ridge point lies
                // between 0.835h and 0.9h.
                moveTo(0f, h)
                lineTo(0f, h * 0.9f)
                lineTo(w * 0.12f, h * 0.855f)
                lineTo(w * 0.24f, h * 0.89f)
                lineTo(w * 0.38f, h * 0.835f)
                lineTo(w * 0.52f, h * 0.885f)
                lineTo(w * 0.68f, h * 0.84f)
                lineTo(w * 0.82f, h * 0.88f)
                lineTo(w * 0.93f, h * 0.85f)
                lineTo(w, h * 0.885f)
                lineTo(w, h)
                close()
            }
            drawPath(ridge, brush = Brush.verticalGradient(listOf(c1.copy(alpha = 0.28f), DevColors.bg), startY = h * 0.83f, endY = h))
            // The stroke traces the whole closed outline, including the sides and bottom, over the
            // gradient fill drawn just before.
            drawPath(ridge, color = c2.copy(alpha = 0.35f), style = Stroke(width = 1.4f))
        }
    }
}
