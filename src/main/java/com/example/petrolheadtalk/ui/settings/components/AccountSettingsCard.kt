/*
 * Renders the account card for a possibly null user: the driver name with an edit action, a tariff
 * badge, the Google link status or a link button, and buttons for pairing and logout. Everything
 * except Google linking is a plain callback to the caller. The link button clears googleLinkError,
 * sets isGoogleLinking and launches linkGoogleAccountFlow in this composable's scope, passing both
 * state holders, the session manager and onUserUpdate. While isGoogleLinking is true the button is
 * disabled and shows a spinner; a non-empty googleLinkError is shown beneath the link row.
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
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.petrolheadtalk.data.api.ApiClient
import com.example.petrolheadtalk.data.api.SessionManager
import com.example.petrolheadtalk.data.models.User
import com.example.petrolheadtalk.theme.cockpitSurface
import com.example.petrolheadtalk.theme.electricCyan
import kotlinx.coroutines.launch

/**
 * Account card: driver name, tier and Google link of currentUser. Name changes, pairing and
 * logout are left to the caller; only Google linking runs here and reports the new user through
 * onUserUpdate.
 */
@Composable
fun AccountSettingsCard(
    currentUser: User?,
    sessionManager: SessionManager,
    apiClient: ApiClient,
    onEditNameClick: () -> Unit,
    onPairDeviceClick: () -> Unit,
    onLogoutClick: () -> Unit,
    onUserUpdate: (User) -> Unit
) {
    // Read during composition, because composition locals cannot be read from the click lambda or
    // from the coroutine it launches.
    val context = LocalContext.current
    // Coroutines started here are cancelled when the card leaves composition, and that includes an
    // unfinished linking flow.
    val scope = rememberCoroutineScope()
    // MutableState objects, because linkGoogleAccountFlow writes to them directly.
    val isGoogleLinking = remember { mutableStateOf(false) }
    // Reset before each attempt; the error text below is rendered only while this value is not
    // empty.
    val googleLinkError = remember { mutableStateOf("") }

    // Same rule as the group list badge: "pro" in any case is PRO, anything else FREE.
    val isPro = currentUser?.tier?.equals("pro", ignoreCase = true) == true

    // Uses the same shape, surface color and elevation as OverlaySettingsCard, so the settings
    // cards match.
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
                    imageVector = Icons.Default.AccountCircle,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = electricCyan
                )
                Spacer(modifier = Modifier.width(10.dp))
                Text("Konto", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = Color.White)
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Fahrername", fontSize = 13.sp, color = Color.Gray)
                    // A dash is shown when currentUser is null; the edit button next to it stays
                    // active either way.
                    Text(
                        currentUser?.defaultName ?: "–",
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        color = Color.White
                    )
                }
                IconButton(onClick = onEditNameClick) {
                    Icon(Icons.Default.Edit, contentDescription = "Fahrernamen ändern", tint = Color.LightGray)
                }
            }

            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Tarif", fontSize = 13.sp, color = Color.Gray)
                Spacer(modifier = Modifier.width(8.dp))
                // Example: a tier of "Pro" or "PRO" gives PRO in a highlight color; a null user, a
                // null tier or "free" gives FREE in white.
                Text(
                    if (isPro) "PRO" else "FREE",
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    color = if (isPro) Color(0xFFFF9500) else Color.White
                )
            }

            // A null user also falls through to the link button branch; inside this branch
            // currentUser is smart-cast to non-null.
            if (currentUser != null && currentUser.isGoogleLinked) {
                // A linked provider without an email still counts as linked.
                Text(
                    "Google: ${currentUser.googleEmail ?: "verknüpft"}",
                    fontSize = 14.sp,
                    color = Color.LightGray
                )
            } else {
                // Both values are set before the launch, so the next recomposition disables the
                // button even before the flow does any work.
                Button(
                    onClick = {
                        googleLinkError.value = ""
                        isGoogleLinking.value = true
                        scope.launch {
                            // Receives the state holders themselves. This composable never sets
                            // isGoogleLinking back to false, so ending the spinner is left to the
                            // flow.
                            linkGoogleAccountFlow(
                                context, apiClient, isGoogleLinking,
                                sessionManager, onUserUpdate, googleLinkError
                            )
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isGoogleLinking.value,
                    shape = RoundedCornerShape(12.dp)
                ) {
                    // onPrimary keeps the spinner visible against the button's container color.
                    if (isGoogleLinking.value) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            color = MaterialTheme.colorScheme.onPrimary,
                            strokeWidth = 2.dp
                        )
                    } else {
                        Text("Google-Konto verknüpfen")
                    }
                }
            }

            // Placed after the if/else, so an error stays visible whichever branch is rendered.
            if (googleLinkError.value.isNotEmpty()) {
                Text(googleLinkError.value, fontSize = 12.sp, color = Color(0xFFFF453A))
            }

            // Pairing and logout only forward to the caller; this card asks for no confirmation.
            OutlinedButton(
                onClick = onPairDeviceClick,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp)
            ) {
                Text("Zweitgerät koppeln")
            }

            Button(
                onClick = onLogoutClick,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF453A))
            ) {
                Text("Ausloggen", color = Color.White, fontWeight = FontWeight.Bold)
            }
        }
    }
}
