/*
 * Shows a settings card where the user picks the server for groups and voice from a fixed list.
 * The selected URL comes in from the caller, and the card only reports picks back through
 * onServerSelected, so the caller owns the chosen server. Only the open or closed state of the
 * dropdown lives here. The list comes from SessionManager.AVAILABLE_SERVERS, and each entry gets a
 * label chosen by a substring check.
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
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.petrolheadtalk.data.api.SessionManager
import com.example.petrolheadtalk.theme.cockpitSurface
import com.example.petrolheadtalk.theme.electricCyan

/**
 * The opt-in is needed because ExposedDropdownMenuBox and its menuAnchor API are marked
 * experimental in Material 3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ServerSettingsCard(
    currentServerUrl: String,
    onServerSelected: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // Held with remember, not rememberSaveable, so the menu survives recomposition but closes
    // again after a configuration change.
    var expandedServerDropdown by remember { mutableStateOf(false) }

    Card(
        modifier = modifier.fillMaxWidth(),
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
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // The content description is null because the title text next to the icon already
                // names the section.
                Icon(
                    imageVector = Icons.Default.Cloud,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = electricCyan
                )
                Spacer(modifier = Modifier.width(10.dp))
                Text(
                    "Server & Netzwerk",
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    color = Color.White
                )
            }

            Text(
                "Wähle den Ziel-Server für Gruppen und Sprachverbindung:",
                fontSize = 13.sp,
                color = Color.Gray
            )

            // The callback flips the flag instead of using the value it is given, so each tap on
            // the anchor switches between open and closed.
            ExposedDropdownMenuBox(
                expanded = expandedServerDropdown,
                onExpandedChange = { expandedServerDropdown = !expandedServerDropdown },
                modifier = Modifier.fillMaxWidth()
            ) {
                // The field is read-only and ignores edits, so it changes only when the caller
                // passes a new currentServerUrl after handling onServerSelected. It shows that
                // string even if it is not one of the listed servers. The menuAnchor modifier with
                // PrimaryNotEditable makes a tap on the field open the menu instead of the
                // keyboard.
                OutlinedTextField(
                    value = currentServerUrl,
                    onValueChange = {},
                    readOnly = true,
                    label = { Text("Verbundener Endpunkt") },
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expandedServerDropdown) },
                    modifier = Modifier
                        .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, enabled = true)
                        .fillMaxWidth(),
                    colors = ExposedDropdownMenuDefaults.outlinedTextFieldColors()
                )
                // A tap outside the menu or the back gesture triggers the dismiss request, which
                // only closes the menu and selects nothing.
                ExposedDropdownMenu(
                    expanded = expandedServerDropdown,
                    onDismissRequest = { expandedServerDropdown = false }
                ) {
                    // Entries appear in the list's own order, and the current server is not
                    // highlighted. A click closes the menu first and then passes the raw URL
                    // string to the caller.
                    SessionManager.AVAILABLE_SERVERS.forEach { server ->
                        DropdownMenuItem(
                            text = { 
                                Column {
                                    // Any URL with "192.168" anywhere in it gets the home-network
                                    // label. Every other URL, including other private address
                                    // ranges, is labelled as cloud.
                                    Text(
                                        if (server.contains("192.168")) "Lokal (Heimnetz)" else "Cloud / Internet",
                                        fontWeight = FontWeight.Bold,
                                        fontSize = 14.sp
                                    )
                                    // The full URL is shown under the label, so entries with the
                                    // same label can still be told apart.
                                    Text(server, fontSize = 12.sp, color = Color.Gray)
                                }
                            },
                            onClick = {
                                expandedServerDropdown = false
                                onServerSelected(server)
                            }
                        )
                    }
                }
            }
        }
    }

}
