/*
 * Renders a settings card that turns a floating push-to-talk button on or off and picks the screen
 * edge it sits on. Both values arrive as parameters and nothing is remembered locally. The switch
 * passes its new checked state to onToggleOverlay, and each chip passes
 * SessionManager.POSITION_LEFT or POSITION_RIGHT to onPositionChange. The card only changes when
 * the caller recomposes it with new values, so a caller that ignores a callback leaves the switch
 * and chips as they were.
 */
package com.example.petrolheadtalk.ui.settings.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.petrolheadtalk.data.api.SessionManager
import com.example.petrolheadtalk.theme.cockpitSurface
import com.example.petrolheadtalk.theme.electricCyan

/**
 * Stateless: shows isOverlayEnabled and the chosen side and reports changes; permission checks and
 * storage are left to the caller.
 */
@Composable
fun OverlaySettingsCard(
    isOverlayEnabled: Boolean,
    overlaySpeakerPosition: String,
    onToggleOverlay: (Boolean) -> Unit,
    onPositionChange: (String) -> Unit
) {
    // Shape, surface color and elevation match AccountSettingsCard.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = cockpitSurface),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = Icons.Default.Layers,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = electricCyan
                )
                Spacer(modifier = Modifier.width(10.dp))
                Text(
                    "Schwebender PTT-Button",
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    color = Color.White
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weight 1f lets the description wrap and take the leftover width, which keeps the
                // switch at its own size on the right.
                Text(
                    "Zeigt die Sprechtaste während der Fahrt über anderen Apps wie Navigation oder Musik an.",
                    fontSize = 13.sp,
                    color = Color.Gray,
                    modifier = Modifier.weight(1f)
                )
                Spacer(modifier = Modifier.width(12.dp))
                // checked comes straight from the parameter, so a tap shows only after the caller
                // passes the new value back. The test tag lets UI tests find the switch without
                // relying on its text.
                Switch(
                    checked = isOverlayEnabled,
                    onCheckedChange = onToggleOverlay,
                    modifier = Modifier.testTag("overlaySwitch")
                )
            }

            // The side only matters while the overlay is on, so it is hidden otherwise.
            if (isOverlayEnabled) {
                Text("Position am Bildschirmrand:", fontSize = 13.sp, color = Color.Gray)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Selection is a string equality check against the constants. A position
                    // matching neither constant leaves both chips unselected, and tapping the chip
                    // that is already selected still calls onPositionChange with the same value.
                    FilterChip(
                        selected = overlaySpeakerPosition == SessionManager.POSITION_LEFT,
                        onClick = { onPositionChange(SessionManager.POSITION_LEFT) },
                        label = { Text("Links") }
                    )
                    FilterChip(
                        selected = overlaySpeakerPosition == SessionManager.POSITION_RIGHT,
                        onClick = { onPositionChange(SessionManager.POSITION_RIGHT) },
                        label = { Text("Rechts") }
                    )
                }
            }
        }
    }
}
