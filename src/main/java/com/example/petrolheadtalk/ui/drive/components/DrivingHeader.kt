package com.example.petrolheadtalk.ui.drive.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.petrolheadtalk.service.PttState

/**
 * Top bar of the driving screen: group name, connection dot with ping or connection text, and the
 * leave button. Every state other than Disconnected and Connecting counts as connected.
 */
@Composable
fun DrivingHeader(
    groupName: String,
    pttState: PttState,
    pingMs: Long?,
    onLeaveRide: () -> Unit
) {
    val (dotColor, statusText) = when (pttState) {
        is PttState.Disconnected -> Color(0xFFFF3B30) to "Getrennt"
        is PttState.Connecting -> Color(0xFFFF9500) to "Verbinde..."
        // Without a measurement yet, a connected header says so instead of showing a ping.
        else -> Color(0xFF34C759) to (pingMs?.let { "Ping: $it ms" } ?: "Verbunden")
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1f lets a long group name ellipsize instead of pushing the button away.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = groupName,
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(Modifier.height(2.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier
                        .size(8.dp)
                        .background(dotColor, CircleShape)
                )
                Spacer(Modifier.width(6.dp))
                Text(text = statusText, color = Color.LightGray, fontSize = 12.sp)
            }
        }
        Spacer(Modifier.width(12.dp))
        OutlinedButton(
            onClick = onLeaveRide,
            border = BorderStroke(1.dp, Color(0xFFFF3B30)),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
            content = leaveRoomButtonContent
        )
    }
}
