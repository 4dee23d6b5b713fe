/*
 * Maps each push-to-talk state to a colour, a title, a subtitle and an icon, then draws the title
 * and subtitle as a centred two-line status block. DrivingStatusIndicator calls
 * getPttStatusVisuals with the current state and toggle flag on each recomposition. Only the
 * colour, title and subtitle are drawn here, and the icon is not rendered by this composable.
 */
package com.example.petrolheadtalk.ui.drive.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.SignalCellularConnectedNoInternet0Bar
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.petrolheadtalk.service.PttState

// Ampel-Logik: ordnet jedem PTT-Zustand Farbe, Texte und Icon zu
fun getPttStatusVisuals(state: PttState, toggleMode: Boolean): PttStatusVisuals {
    // The when has no else branch, so adding a new PttState subtype will not compile until it gets
    // a branch here. Receiving uppercases the speaker name, so "rider" becomes "RIDER SPRICHT...".
    // In the Idle branch, toggleMode true asks the driver to tap and false asks them to hold.
    return when (state) {
        is PttState.Transmitting -> PttStatusVisuals(
            color = Color(0xFFFF3B30),
            title = "DU SPRICHST",
            subtitle = "Maximal 20 Sekunden Sprechzeit",
            icon = Icons.Default.Mic
        )
        is PttState.Receiving -> PttStatusVisuals(
            color = Color(0xFFFF9500),
            title = "${state.speakerName.uppercase()} SPRICHT...",
            subtitle = "Musik ist automatisch stummgeschaltet",
            icon = Icons.AutoMirrored.Filled.VolumeUp
        )
        is PttState.Denied -> PttStatusVisuals(
            color = Color(0xFF8E8E93),
            title = "LEITUNG BELEGT",
            subtitle = "Ein anderer Fahrer spricht bereits",
            icon = Icons.Default.MicOff
        )
        is PttState.Idle -> PttStatusVisuals(
            color = Color(0xFF34C759),
            title = "BEREIT ZUM SPRECHEN",
            subtitle = if (toggleMode) "Antippen zum Sprechen" else "Halten zum Sprechen",
            icon = Icons.Default.Mic
        )
        is PttState.Connecting -> PttStatusVisuals(
            color = Color(0xFF636366),
            title = "VERBINDE...",
            subtitle = "Echtzeit-Audio wird initialisiert",
            icon = Icons.Default.Sync
        )
        is PttState.Disconnected -> PttStatusVisuals(
            color = Color(0xFF48484A),
            title = "GETRENNT",
            subtitle = "Keine Verbindung zum Server",
            icon = Icons.Default.SignalCellularConnectedNoInternet0Bar
        )
    }
}

/**
 * Für Fahrer: Extrem klare Anzeige der aktuellen Situation und der Hauptaktion.
 */
@Composable
fun DrivingStatusIndicator(
    pttState: PttState,
    toggleMode: Boolean,
    modifier: Modifier = Modifier
) {
    // Recomputed on every recomposition without remember, which is fine because the mapping is a
    // pure lookup that allocates one small object.
    val visuals = getPttStatusVisuals(pttState, toggleMode)
    
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Only the title carries the state colour, so it is the element that changes colour with
        // each state.
        Text(
            text = visuals.title,
            color = visuals.color,
            fontSize = 22.sp,
            fontWeight = FontWeight.ExtraBold,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(4.dp))
        // The subtitle stays light grey in every state, so it reads as secondary to the coloured
        // title.
        Text(
            text = visuals.subtitle,
            color = Color.LightGray,
            fontSize = 14.sp,
            textAlign = TextAlign.Center
        )
    }
}
