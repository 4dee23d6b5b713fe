/*
 * Renders the body of the driving screen's audio options sheet as one column: a bold heading, the
 * tap-mode row, then the two rows from steeringButtonOptionRow and audioDuckingOptionRow. The
 * switch holds no state of its own. toggleMode comes from the caller, and each flip goes straight
 * out through onToggleModeChange. The switch shows its new position only after the caller passes
 * the changed value back in.
 */
package com.example.petrolheadtalk.ui.drive.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Content of the bottom sheet: the tap/hold mode switch, then the two fixed info rows. The switch
 * row uses the same 14 dp padding as those rows so the three line up.
 */
@Composable
fun DrivingAudioOptionsContent(toggleMode: Boolean, onToggleModeChange: (Boolean) -> Unit) {
    // navigationBarsPadding keeps the last row above the system bar, and the extra 16 dp of bottom
    // padding adds space after it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(bottom = 16.dp)
    ) {
        Text(
            text = "Audio & Bedienung",
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp),
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f gives the two text lines all the width left after the spacer and the
            // switch, so a long label wraps instead of pushing the switch out of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "Tipp-Modus (Antippen statt Halten)",
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    "Einmal tippen startet das Sprechen, erneut tippen beendet es",
                    color = Color.Gray,
                    fontSize = 12.sp
                )
            }
            Spacer(Modifier.width(12.dp))
            // The testTag lets UI tests find this switch under "toggleModeSwitch".
            Switch(
                checked = toggleMode,
                onCheckedChange = onToggleModeChange,
                modifier = Modifier.testTag("toggleModeSwitch"),
                colors = SwitchDefaults.colors(checkedTrackColor = Color(0xFF34C759))
            )
        }
        steeringButtonOptionRow()
        audioDuckingOptionRow()
    }
}
