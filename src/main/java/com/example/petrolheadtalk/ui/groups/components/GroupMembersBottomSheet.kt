/*
 * Shows a modal sheet with the members of one group, fetched through apiClient.getGroupDetails
 * each time group.id changes. Five remembered states drive it: the member list, a loading flag, an
 * error text, the member picked for removal and a removal-in-progress flag. A delete tap only
 * stores the member, which makes the confirmation dialog appear. Confirming launches
 * removeGroupMember in this composable's scope and hands it the callback and the state holders to
 * update. While a removal runs, the delete icons and both dialog buttons are disabled, and an
 * outside tap does not close the dialog.
 */
package com.example.petrolheadtalk.ui.groups.components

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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.petrolheadtalk.data.api.ApiClient
import com.example.petrolheadtalk.data.models.Group
import com.example.petrolheadtalk.data.models.Member
import kotlinx.coroutines.launch

/**
 * Lists the group's members. Only the creator gets a remove button on the other members; a
 * removal is confirmed first and reported through onMembersChanged.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupMembersBottomSheet(
    group: Group,
    apiClient: ApiClient,
    currentUserId: String,
    onDismiss: () -> Unit,
    onMembersChanged: () -> Unit
) {
    // The scope is bound to this composable, so a removal coroutine launched from the dialog is
    // cancelled if the sheet leaves composition.
    val scope = rememberCoroutineScope()

    val members = remember { mutableStateOf<List<Member>>(emptyList()) }
    // Starts true so the spinner appears on the first frame, before the effect below has run.
    val isLoading = remember { mutableStateOf(true) }
    // Null means there is nothing to show; it is reset at the start of each load and before each
    // removal attempt.
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // A non-null value makes the confirmation dialog appear for that member; Abbrechen or an
    // outside tap sets it back to null.
    val memberToRemove = remember { mutableStateOf<Member?>(null) }
    // Set before a removal is launched; while it is true, further removal clicks are blocked, so
    // only one request runs at a time.
    val isRemovingMember = remember { mutableStateOf(false) }

    // Example: currentUserId "u1" and creatorId "u1" give true, so every row except u1's own gets
    // a delete icon; any other viewer sees no delete icons at all.
    val isCreator = currentUserId == group.creatorId

    // Reloads when the sheet is shown for another group; on failure the list stays empty.
    LaunchedEffect(group.id) {
        // Reset before the request so a previous load's error or finished state does not linger
        // while the new load runs.
        isLoading.value = true
        errorMessage.value = null
        // Suspends until the backend answers; success replaces the list, and failure keeps the
        // list and stores the error's message, or a fixed German fallback when the error has none.
        apiClient.getGroupDetails(group.id)
            .onSuccess { response -> members.value = response.members }
            .onFailure { error ->
                errorMessage.value = error.message ?: "Mitglieder konnten nicht geladen werden."
            }
        // Cleared after either outcome, so the spinner also goes away on failure.
        isLoading.value = false
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = Color(0xFF1E1E1E)
    ) {
        // A scrollable column rather than a lazy list, so every member row is composed at once.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp)
                .padding(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                "Mitglieder: ${group.name}",
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )

            // Drawn above the rows, not instead of them.
            if (isLoading.value) {
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    color = MaterialTheme.colorScheme.primary
                )
            }

            members.value.forEach { member ->
                val isSelf = member.userId == currentUserId
                // Markers are appended in a fixed order; for example, the creator viewing their
                // own row sees "Anna (Ersteller) (Du)".
                val label = buildString {
                    append(member.displayName)
                    if (member.userId == group.creatorId) append(" (Ersteller)")
                    if (isSelf) append(" (Du)")
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        Icons.Default.Person,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = Color.LightGray
                    )
                    Spacer(modifier = Modifier.width(10.dp))
                    Text(label, color = Color.White, fontSize = 15.sp, modifier = Modifier.weight(1f))
                    // Never shown on the viewer's own row, so the creator cannot remove themselves
                    // here.
                    if (isCreator && !isSelf) {
                        // Tapping only picks the member; no request is made until the dialog is
                        // confirmed.
                        IconButton(
                            onClick = { memberToRemove.value = member },
                            enabled = !isRemovingMember.value
                        ) {
                            Icon(
                                Icons.Default.Delete,
                                contentDescription = "Mitglied entfernen",
                                tint = Color(0xFFFF453A)
                            )
                        }
                    }
                }
            }

            // Shown below the list, so a failed load shows the header and this text with no rows.
            errorMessage.value?.let { message ->
                Text(message, color = Color(0xFFFF453A), fontSize = 13.sp)
            }
        }
    }

    // Composed beside the sheet, not inside it; member is the captured value that the text names
    // and that is passed to the removal.
    memberToRemove.value?.let { member ->
        AlertDialog(
            onDismissRequest = { if (!isRemovingMember.value) memberToRemove.value = null },
            confirmButton = {
                Button(
                    onClick = {
                        errorMessage.value = null
                        isRemovingMember.value = true
                        scope.launch {
                            // Receives the state holders rather than their values so it can write
                            // the list, flags and error from inside the coroutine. The error and
                            // the flag are set just before the launch. This composable itself
                            // clears memberToRemove only through cancel or dismissal.
                            removeGroupMember(
                                apiClient, group, member, onMembersChanged,
                                isRemovingMember, members, memberToRemove, errorMessage
                            )
                        }
                    },
                    enabled = !isRemovingMember.value,
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF453A))
                ) {
                    // The confirm label turns into a small spinner for as long as the removal
                    // runs.
                    if (isRemovingMember.value) {
                        CircularProgressIndicator(modifier = Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
                    } else {
                        Text("Entfernen", color = Color.White, fontWeight = FontWeight.Bold)
                    }
                }
            },
            dismissButton = {
                TextButton(onClick = { memberToRemove.value = null }, enabled = !isRemovingMember.value) {
                    Text("Abbrechen")
                }
            },
            title = {
                Text("Mitglied entfernen?", color = Color.White, fontWeight = FontWeight.Bold)
            },
            text = {
                Text(
                    "Möchtest du \"${member.displayName}\" wirklich aus der Gruppe \"${group.name}\" entfernen?",
                    color = Color.LightGray,
                    fontSize = 14.sp
                )
            },
            shape = RoundedCornerShape(16.dp),
            containerColor = Color(0xFF1E1E1E)
        )
    }
}
