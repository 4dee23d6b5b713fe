/*
 * Immutable value bundling the colour, texts and icon that getPttStatusVisuals returns for one
 * push-to-talk state.
 */
package com.example.petrolheadtalk.ui.drive.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class PttStatusVisuals(
    val color: Color,
    val title: String,
    val subtitle: String,
    val icon: ImageVector
)
