package com.example.petrolheadtalk.ui.drive.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Tappable handle of the audio options sheet, 52 dp high: a grip bar and an arrow pointing where
 * a tap moves the sheet. While collapsed it also covers the navigation bar inset, so the peek
 * (52 dp + inset) shows exactly the handle above the system bar.
 */
@Composable
fun DrivingSheetDragHandle(isExpanded: Boolean, navBarBottom: Dp, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(bottom = if (isExpanded) 0.dp else navBarBottom),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(10.dp))
        Spacer(
            Modifier
                .size(width = 36.dp, height = 4.dp)
                .background(Color.Gray, RoundedCornerShape(2.dp))
        )
        Icon(
            imageVector = if (isExpanded) Icons.Default.KeyboardArrowDown else Icons.Default.KeyboardArrowUp,
            contentDescription = "Audio-Optionen",
            modifier = Modifier.size(32.dp),
            tint = Color.Gray
        )
        Spacer(Modifier.height(6.dp))
    }
}
