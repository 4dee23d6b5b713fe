package com.example.petrolheadtalk.theme

import androidx.compose.ui.graphics.Color

val cockpitBackground = Color(0xFF121212)
val cockpitSurface = Color(0xFF1E1F22)
val electricCyan = Color(0xFF00E5FF)
