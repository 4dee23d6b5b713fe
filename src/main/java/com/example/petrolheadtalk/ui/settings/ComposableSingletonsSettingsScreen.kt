package com.example.petrolheadtalk.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

/**
 * Holds the settings screen's fixed top-bar content as stored composable lambdas, so the same
 * instances are reused on every recomposition instead of being rebuilt each time.
 */
object ComposableSingletonsSettingsScreenKt {
    // Titel der Top-Bar
    internal val topBarTitle: @Composable () -> Unit = {
        Text(
            "Einstellungen",
            color = Color.White,
            fontWeight = FontWeight.Bold
        )
    }

    // Zurück-Icon der Top-Bar
    internal val topBarBackIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Zurück",
            tint = Color.White
        )
    }
}
