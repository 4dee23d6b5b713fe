/*
 * Provides the Compose dialogs for the group screens: create, join, delete, leave, rename display
 * name, and a plain info alert. Each dialog keeps only its own text-field state through remember
 * and hands trimmed values to the caller through onConfirm. The caller owns the busy flag
 * (isSubmitting, isDeleting, isLeaving, isUpdating), which disables the inputs, the buttons and
 * outside dismissal while a request runs, and swaps the confirm label for a spinner. No dialog
 * hides itself on confirm, so the caller must stop showing it. The join dialog can also open a QR
 * scanner and reduces pasted or scanned text that contains code= to the bare code.
 */
package com.example.petrolheadtalk.ui.groups.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.petrolheadtalk.data.models.Group
import com.example.petrolheadtalk.ui.components.QrCodeScannerDialog

/**
 * Form for a new group. Confirm passes the trimmed group name and display name. Only the group
 * name is checked for blankness, so the display name can arrive as an empty string.
 */
@Composable
fun CreateGroupDialog(
    defaultDisplayName: String,
    isSubmitting: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (groupName: String, displayName: String) -> Unit
) {
    // Starts empty each time the dialog enters composition, because remember has no key here.
    var groupName by remember { mutableStateOf("") }
    // Unkeyed remember seeds the field from defaultDisplayName only on first composition. A later
    // change to defaultDisplayName does not reset it, unlike the keyed state in JoinGroupDialog.
    var displayName by remember { mutableStateOf(defaultDisplayName) }

    // Back presses and outside taps are ignored while submitting, so the dialog cannot disappear
    // while the caller's request is still running.
    AlertDialog(
        onDismissRequest = { if (!isSubmitting) onDismiss() },
        confirmButton = {
            Button(
                onClick = { onConfirm(groupName.trim(), displayName.trim()) },
                enabled = !isSubmitting && groupName.isNotBlank(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.onPrimary
                )
            ) {
                // While submitting, the button is also disabled, so the spinner doubles as a guard
                // against sending the same request twice.
                if (isSubmitting) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = MaterialTheme.colorScheme.onPrimary,
                        strokeWidth = 2.dp
                    )
                } else {
                    Text("Erstellen", fontWeight = FontWeight.Bold)
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !isSubmitting) {
                Text("Abbrechen")
            }
        },
        title = {
            Text("Neue Gruppe erstellen", fontWeight = FontWeight.Bold)
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Its blank or non-blank state gates the confirm button. Leading and trailing
                // spaces are kept while typing and removed only on confirm.
                OutlinedTextField(
                    value = groupName,
                    onValueChange = { groupName = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isSubmitting,
                    label = { Text("Gruppenname") },
                    placeholder = { Text("Name der Gruppe") },
                    singleLine = true
                )
                // Pre-filled with the caller's default and freely editable. Clearing it still
                // allows confirming with an empty name.
                OutlinedTextField(
                    value = displayName,
                    onValueChange = { displayName = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isSubmitting,
                    label = { Text("Dein Anzeigename") },
                    singleLine = true
                )
            }
        }
    )
}

/**
 * Join form that accepts either a bare invite code or text with a code= parameter, typed, pasted
 * or scanned. Confirm passes the extracted code and the trimmed display name.
 */
@Composable
fun JoinGroupDialog(
    defaultDisplayName: String,
    initialInviteCode: String = "",
    isSubmitting: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (inviteCode: String, displayName: String) -> Unit
) {
    // Keyed on initialInviteCode. When the caller supplies a different code, the field resets to
    // it and drops anything typed.
    var inviteCodeInput by remember(initialInviteCode) { mutableStateOf(initialInviteCode) }
    // Keyed the same way, so a new defaultDisplayName replaces the edited name.
    var displayName by remember(defaultDisplayName) { mutableStateOf(defaultDisplayName) }
    // Toggles the scanner overlay, which is composed after the AlertDialog as its sibling.
    var showJoinScannerDialog by remember { mutableStateOf(false) }
    val clipboardManager = LocalClipboardManager.current

    // Outside dismissal is blocked while submitting, matching the disabled Abbrechen button.
    AlertDialog(
        onDismissRequest = { if (!isSubmitting) onDismiss() },
        confirmButton = {
            Button(
                onClick = {
                    val finalCode = if (inviteCodeInput.contains("code=")) {
                        // Takes the text after the first code= up to the next &, or to the end if
                        // there is none. For example, join?code=AB12&ref=qr gives AB12. If nothing
                        // follows code=, an empty code is passed, because the enabled check looks
                        // at the raw input.
                        inviteCodeInput.substringAfter("code=").substringBefore("&").trim()
                    } else {
                        // The field's onValueChange normally stores the bare code already. This
                        // extraction at confirm also covers an initialInviteCode that still holds
                        // a full string, since that value never passes through onValueChange.
                        inviteCodeInput.trim()
                    }
                    onConfirm(finalCode, displayName.trim())
                },
                enabled = !isSubmitting && inviteCodeInput.isNotBlank(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.onPrimary
                )
            ) {
                // Same spinner swap as in CreateGroupDialog. The disabled button prevents repeated
                // joins.
                if (isSubmitting) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = MaterialTheme.colorScheme.onPrimary,
                        strokeWidth = 2.dp
                    )
                } else {
                    Text("Beitreten", fontWeight = FontWeight.Bold)
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !isSubmitting) {
                Text("Abbrechen")
            }
        },
        title = {
            Text("Gruppe beitreten", fontWeight = FontWeight.Bold)
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(30.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Takes the remaining row width through weight so the scan button keeps its
                    // size on the right.
                    OutlinedTextField(
                        value = inviteCodeInput,
                        onValueChange = { newValue ->
                            val cleaned = newValue.trim()
                            inviteCodeInput = if (cleaned.contains("code=")) {
                                // Every change is trimmed first, so leading and trailing spaces
                                // never stay in the field. Pasting text with code= collapses it at
                                // once, for example "  code=XY9&x=1 " becomes XY9.
                                cleaned.substringAfter("code=").substringBefore("&").trim()
                            } else {
                                cleaned
                            }
                        },
                        modifier = Modifier.weight(1f),
                        enabled = !isSubmitting,
                        label = { Text("Einladungscode") },
                        placeholder = { Text("Code eingeben") },
                        singleLine = true,

                        trailingIcon = {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // The clear button appears only when there is text. Clearing sets
                                // the field to an empty string, which also disables confirm.
                                if (inviteCodeInput.isNotEmpty()) {
                                    IconButton(onClick = { inviteCodeInput = "" }) {
                                        Icon(Icons.Default.Clear, contentDescription = "Leeren")
                                    }
                                }

                            }
                        }
                    )
                    // Only raises the flag. The scanner itself is composed in the block after the
                    // AlertDialog.
                    IconButton(onClick = {
                        showJoinScannerDialog = true
                    }) {
                        Icon(Icons.Default.Search, contentDescription = "QR-Code scannen")
                    }
                }

                // Edits the display name that confirm trims and passes along, and is disabled
                // while the join request runs.
                OutlinedTextField(
                    value = displayName,
                    onValueChange = { displayName = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isSubmitting,
                    label = { Text("Dein Anzeigename") },
                    singleLine = true
                )
            }
        }
    )

    // Shown on top of the still-open join dialog. Closing the scanner returns to the form with its
    // inputs unchanged.
    if (showJoinScannerDialog) {
        QrCodeScannerDialog(
            title = "Gruppen-Einladung scannen",
            subtitle = "Richte die Kamera auf den Einladungs-QR-Code der Gruppe aus",
            onDismiss = { showJoinScannerDialog = false },
            onCodeScanned = { scannedData: String ->
                showJoinScannerDialog = false

                // Extrahiere den Code direkt, falls ein "code=" Parameter enthalten ist
                inviteCodeInput = if (scannedData.contains("code=")) {
                    // The flag is cleared before the field is set, so one scan closes the scanner.
                    // The join dialog stays open so the user can check the code and confirm it.
                    scannedData.substringAfter("code=").substringBefore("&").trim()
                } else {
                    // Scanned text without code= is used as a whole, trimmed.
                    scannedData.trim()
                }
            }
        )
    }
}

/**
 * Confirmation before deleting a group. onConfirm takes no arguments, so the caller must already
 * know which group was passed in.
 */
@Composable
fun DeleteGroupDialog(
    group: Group,
    isDeleting: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    // Uses fixed dark colours and a red confirm button instead of the theme scheme. Outside
    // dismissal is blocked while deleting.
    AlertDialog(
        onDismissRequest = { if (!isDeleting) onDismiss() },
        confirmButton = {
            Button(
                onClick = onConfirm,
                enabled = !isDeleting,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF453A))
            ) {
                // White spinner on the red button while the deletion runs. The button is disabled
                // at the same time.
                if (isDeleting) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
                } else {
                    Text("Löschen", color = Color.White, fontWeight = FontWeight.Bold)
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !isDeleting) {
                Text("Abbrechen")
            }
        },
        icon = {
            Icon(Icons.Default.Warning, contentDescription = null, tint = Color(0xFFFF453A))
        },
        title = {
            Text("Gruppe löschen", color = Color.White, fontWeight = FontWeight.Bold)
        },
        text = {
            Text("Möchtest du die Fahrergruppe \"${group.name}\" wirklich unwiderruflich löschen? Alle Teilnehmer werden getrennt.", color = Color.LightGray, fontSize = 14.sp)
        },
        shape = RoundedCornerShape(16.dp),
        containerColor = Color(0xFF1E1E1E)
    )
}

/**
 * Mirrors DeleteGroupDialog, but is driven by isLeaving and has its own wording. group is used
 * only to show its name.
 */
@Composable
fun LeaveGroupDialog(
    group: Group,
    isLeaving: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    // Outside dismissal is ignored while leaving, and both buttons are disabled.
    AlertDialog(
        onDismissRequest = { if (!isLeaving) onDismiss() },
        confirmButton = {
            Button(
                onClick = onConfirm,
                enabled = !isLeaving,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF453A))
            ) {
                // While leaving, the red button shows a white spinner instead of the Verlassen
                // label.
                if (isLeaving) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
                } else {
                    Text("Verlassen", color = Color.White, fontWeight = FontWeight.Bold)
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !isLeaving) {
                Text("Abbrechen")
            }
        },
        icon = {
            Icon(Icons.Default.Warning, contentDescription = null, tint = Color(0xFFFF453A))
        },
        title = {
            Text("Gruppe verlassen", color = Color.White, fontWeight = FontWeight.Bold)
        },
        text = {
            Text("Möchtest du die Fahrergruppe \"${group.name}\" wirklich verlassen? Um wieder beizutreten, benötigst du den Einladungscode.", color = Color.LightGray, fontSize = 14.sp)
        },
        shape = RoundedCornerShape(16.dp),
        containerColor = Color(0xFF1E1E1E)
    )
}

/**
 * Edits the caller's display name within one group. group supplies only the name shown in the
 * explanatory text.
 */
@Composable
fun EditDisplayNameDialog(
    group: Group,
    initialDisplayName: String,
    isUpdating: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (newDisplayName: String) -> Unit
) {
    // Keyed on initialDisplayName, so a new value from the caller replaces whatever is being
    // edited.
    var displayNameInput by remember(initialDisplayName) { mutableStateOf(initialDisplayName) }

    // Same busy-flag rules as the other dialogs: no outside dismissal and disabled buttons while
    // updating.
    AlertDialog(
        onDismissRequest = { if (!isUpdating) onDismiss() },
        confirmButton = {
            Button(
                onClick = {
                    val newName = displayNameInput.trim()
                    if (newName.isNotEmpty()) {
                        // Only a non-empty trimmed name is passed on, so whitespace-only input
                        // never reaches onConfirm.
                        onConfirm(newName)
                    }
                },
                enabled = !isUpdating && displayNameInput.isNotBlank(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.onPrimary
                )
            ) {
                if (isUpdating) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = MaterialTheme.colorScheme.onPrimary,
                        strokeWidth = 2.dp
                    )
                } else {
                    Text("Speichern", fontWeight = FontWeight.Bold)
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !isUpdating) {
                Text("Abbrechen")
            }
        },
        title = {
            Text("Anzeigename ändern", color = Color.White, fontWeight = FontWeight.Bold)
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Shows the group name in quotes above the field.
                Text("Dein Anzeigename wird anderen Fahrern in der Gruppe \"${group.name}\" angezeigt:", color = Color.LightGray, fontSize = 13.sp)
                // The input is not trimmed here. Trimming happens only in the confirm handler.
                OutlinedTextField(
                    value = displayNameInput,
                    onValueChange = { displayNameInput = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isUpdating,
                    label = { Text("Anzeigename") },
                    singleLine = true
                )
            }
        },
        shape = RoundedCornerShape(16.dp),
        containerColor = Color(0xFF1E1E1E)
    )
}

/**
 * Info-only alert with no busy state. The OK button and any outside dismissal both call onDismiss,
 * so the caller only has to clear its own message state.
 */
@Composable
fun GroupAlertDialog(
    title: String,
    message: String,
    onDismiss: () -> Unit
) {
    // Uses the same dark container and rounded shape as the delete, leave and rename dialogs. The
    // info icon and OK button take the theme's primary colour.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = onDismiss,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.onPrimary
                )
            ) {
                Text("OK", fontWeight = FontWeight.Bold)
            }
        },
        icon = {
            Icon(Icons.Default.Info, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        },
        title = {
            Text(title, color = Color.White, fontWeight = FontWeight.Bold)
        },
        text = {
            Text(message, color = Color.LightGray, fontSize = 14.sp)
        },
        shape = RoundedCornerShape(16.dp),
        containerColor = Color(0xFF1E1E1E)
    )
}
