/*
 * Builds the invite sheet for one group from that group, an ApiClient and two callbacks. The
 * static code is shown as selectable text, and the link built from it as a QR code and copy and
 * share buttons, all derived from the group passed in. Two buttons start server calls in the
 * composable's coroutine scope. Each first clears the shared error text, raises its own busy flag,
 * and hands that flag and the error state to a helper. The one-time code and the error text live
 * only in remembered state, so they are gone once the sheet leaves composition.
 */
package com.example.petrolheadtalk.ui.groups.components

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.petrolheadtalk.data.api.ApiClient
import com.example.petrolheadtalk.data.models.Group
import com.example.petrolheadtalk.data.models.OneTimeInvite
import com.example.petrolheadtalk.util.QrCodeView
import kotlinx.coroutines.launch

/**
 * Shows the group's static invite code as text, link and QR code, and lets the user reroll it or
 * create a one-time code. A rerolled group goes back through onGroupUpdated; the sheet shows it
 * once the caller passes it in again.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupInviteBottomSheet(
    group: Group,
    apiClient: ApiClient,
    onDismiss: () -> Unit,
    onGroupUpdated: (Group) -> Unit
) {
    val context = LocalContext.current
    // rememberCoroutineScope ties the launched calls to this sheet, and leaving composition
    // cancels them.
    val scope = rememberCoroutineScope()
    val clipboardManager = LocalClipboardManager.current

    // Separate busy flags let a reroll and a one-time code request run at the same time, each
    // disabling only its own button.
    val isRerolling = remember { mutableStateOf(false) }
    val isGenerating = remember { mutableStateOf(false) }
    val oneTimeInvite = remember { mutableStateOf<OneTimeInvite?>(null) }
    // Shared by both actions: null hides the red error line at the bottom, and each button clears
    // it before its request starts.
    val errorMessage = remember { mutableStateOf<String?>(null) }

    // Same form as the manifest's deep link; MainActivity and the join dialog read the part after
    // "code=".
    val inviteLink = "petrolheadtalk://join?code=${group.inviteCode}"

    // Swiping the sheet down or tapping outside it is reported through onDismiss.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = Color(0xFF1E1E1E)
    ) {
        // verticalScroll keeps the QR code, the buttons and the one-time code reachable on short
        // screens.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp)
                .padding(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                "Einladen: ${group.name}",
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )

            // SelectionContainer lets the user long-press and copy the bare code, apart from the
            // link copy button.
            SelectionContainer {
                Text(
                    group.inviteCode,
                    color = Color.White,
                    fontSize = 32.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 4.sp
                )
            }

            // The QR code holds the full link, not the bare code; it is requested at size 512 and
            // laid out in a 200 dp box.
            QrCodeView(content = inviteLink, size = 512, modifier = Modifier.size(200.dp))

            Text(inviteLink, color = Color.LightGray, fontSize = 12.sp)

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Weight 1f on both buttons splits the row into two equal halves.
                OutlinedButton(
                    onClick = { clipboardManager.setText(AnnotatedString(inviteLink)) },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(12.dp)
                ) {
                    Icon(Icons.Default.ContentCopy, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(modifier = Modifier.width(6.dp))
                    Text("Link kopieren")
                }
                // The chooser offers any app that accepts plain text, and only the link is sent,
                // without the group name.
                Button(
                    onClick = {
                        val sendIntent = Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            putExtra(Intent.EXTRA_TEXT, inviteLink)
                        }
                        context.startActivity(Intent.createChooser(sendIntent, "Einladung teilen"))
                    },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(12.dp)
                ) {
                    Icon(Icons.Default.Share, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(modifier = Modifier.width(6.dp))
                    Text("Teilen")
                }
            }

            // The divider separates the sharing actions above from the two server actions below.
            HorizontalDivider(color = Color(0xFF2D2E32))

            // The old code stops working once the new one is generated.
            OutlinedButton(
                onClick = {
                    errorMessage.value = null
                    isRerolling.value = true
                    scope.launch {
                        // Runs in the sheet's scope with the busy flag and the error state, so
                        // whatever it writes to them shows on this button and in the error line
                        // below.
                        rerollGroupInviteCode(apiClient, group, onGroupUpdated, context, isRerolling, errorMessage)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isRerolling.value,
                shape = RoundedCornerShape(12.dp)
            ) {
                // While the flag is set, a spinner replaces the icon and label, and the disabled
                // button ignores taps.
                if (isRerolling.value) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = MaterialTheme.colorScheme.primary,
                        strokeWidth = 2.dp
                    )
                } else {
                    Icon(Icons.Default.Refresh, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(modifier = Modifier.width(6.dp))
                    Text("Code neu generieren")
                }
            }

            OutlinedButton(
                onClick = {
                    errorMessage.value = null
                    isGenerating.value = true
                    scope.launch {
                        // oneTimeInvite is handed over here; once it holds a value, the green code
                        // block below appears.
                        generateOneTimeInvite(apiClient, group, isGenerating, oneTimeInvite, errorMessage)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isGenerating.value,
                shape = RoundedCornerShape(12.dp)
            ) {
                if (isGenerating.value) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = MaterialTheme.colorScheme.primary,
                        strokeWidth = 2.dp
                    )
                } else {
                    Text("Einmal-Code erstellen")
                }
            }

            // Only the latest one-time code is shown; a new one replaces it.
            oneTimeInvite.value?.let { invite ->
                SelectionContainer {
                    Text(
                        invite.code,
                        color = Color(0xFF22C55E),
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 2.sp
                    )
                }
                // expiresAt is printed as it comes, with no formatting.
                Text("Gültig bis: ${invite.expiresAt}", color = Color.Gray, fontSize = 12.sp)
            }

            // Any non-null message, from either action, shows here in red at the end of the sheet.
            errorMessage.value?.let { message ->
                Text(message, color = Color(0xFFFF453A), fontSize = 13.sp)
            }
        }
    }
}
