/*
 * Draws one member row as a 30 dp circular badge followed by the member name above a status line.
 * The single isSpeaking flag switches several things together: the badge fill and border, an icon
 * or an initial, the weight of the name and the status text with its colour. Speaking and idle
 * rows each use their own accent colour, and the badge ring and the status text share that colour.
 */
package com.example.petrolheadtalk.ui.drive.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun MemberRowContent(isSpeaking: Boolean, name: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // While speaking, the fill and the border use the same colour, so the ring blends into the
        // fill. When idle, the fill is a different colour and the ring takes the idle accent
        // colour.
        Box(
            modifier = Modifier
                .size(30.dp)
                .background(if (isSpeaking) Color(0xFFFF9500) else Color(0xFF2C2C32), CircleShape)
                .border(1.5.dp, if (isSpeaking) Color(0xFFFF9500) else Color(0xFF34C759), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            if (isSpeaking) {
                Icon(
                    Icons.AutoMirrored.Filled.VolumeUp,
                    null,
                    modifier = Modifier.size(16.dp),
                    tint = Color.Black,
                )
            } else {
                // Shows the uppercased first character of the name, so "max" gives "M". An empty
                // name falls back to the letter "F".
                Text(
                    name.firstOrNull()?.uppercase() ?: "F",
                    color = Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        Spacer(Modifier.width(10.dp))
        // weight(1f) makes the text column take all the width left over after the badge and the 10
        // dp spacer.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // lineHeight matches fontSize so the name and status lines sit tightly, and the 4 dp
            // spacer below sets the gap between them.
            Text(
                name,
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = if (isSpeaking) FontWeight.Bold else FontWeight.Medium,
                lineHeight = 13.sp,
            )
            Spacer(Modifier.height(4.dp))
            // The status colour matches the badge border colour for the same state.
            Text(
                if (isSpeaking) "Spricht gerade..." else "Verbunden",
                color = if (isSpeaking) Color(0xFFFF9500) else Color(0xFF34C759),
                fontSize = 10.sp,
                lineHeight = 10.sp,
            )
        }
    }
}
