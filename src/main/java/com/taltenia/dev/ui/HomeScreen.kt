/*
 * Builds two private, clickable Compose pieces for the home screen: a glass-styled navigation tile
 * with an icon above a label, and a circular tinted app orb. Each takes an onClick lambda from its
 * caller and attaches it with clickable.
 */
package com.taltenia.dev.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun NavTile(icon: String, label: String, modifier: Modifier, onClick: () -> Unit) {
    // The caller's modifier comes first, so its size or weight applies before the glass shape.
    // Padding follows clickable, so the padded area also responds to taps.
    Column(
        modifier.glass(RoundedCornerShape(22.dp), 1.2f).clickable(onClick = onClick)
            .padding(vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Arrangement.Top keeps the icon and label at the top when the tile is given extra height.
        Text(icon, fontSize = 26.sp); Spacer(Modifier.height(2.dp))
        Text(label, color = DevColors.text, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

// Circular app orb: a radial tint of the given color with a brighter rim.
@Composable
private fun AppDot(icon: String, color: Color, onClick: () -> Unit) {
    // Clipping to CircleShape before background and clickable keeps both the gradient and the tap
    // feedback inside the circle. The gradient runs from 0.55 alpha at the center to 0.18 at the
    // edge.
    Box(
        Modifier.size(50.dp).clip(CircleShape)
            .background(Brush.radialGradient(listOf(color.copy(alpha = 0.55f), color.copy(alpha = 0.18f))))
            .border(1.5.dp, color.copy(alpha = 0.9f), CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Text(icon, fontSize = 22.sp) }
}
