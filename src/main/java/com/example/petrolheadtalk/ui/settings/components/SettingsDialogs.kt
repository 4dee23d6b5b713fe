/*
 * Defines three settings dialogs: renaming the driver, pairing a second device by token, and
 * confirming logout. The rename and pair dialogs keep their input in local state and reject an
 * empty trimmed value before any network call. They then set a loading flag and launch a coroutine
 * in the dialog's own scope that calls a helper with the MutableState holders, so the helper can
 * write the loading, error or success values back. While loading, the dialog ignores outside taps,
 * and its input and buttons are disabled. The logout dialog has no state and only forwards the
 * button clicks.
 */
package com.example.petrolheadtalk.ui.settings.components

import androidx.compose.foundation.BorderStroke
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
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.petrolheadtalk.data.api.ApiClient
import com.example.petrolheadtalk.data.api.SessionManager
import com.example.petrolheadtalk.data.models.User
import kotlinx.coroutines.launch

/**
 * The typed name stays local until saved. Saving is delegated to updateDriverName, which receives
 * onUserUpdated and onDismiss, so this composable itself only calls onDismiss from Cancel or an
 * outside tap.
 */
@Composable
fun EditDriverNameDialog(
    initialName: String,
    apiClient: ApiClient,
    sessionManager: SessionManager,
    onUserUpdated: (User) -> Unit,
    onDismiss: () -> Unit
) {
    // CompositionLocal values can only be read during composition, so the context is captured here
    // for later use inside the click coroutine.
    val context = LocalContext.current
    // Jobs launched in this scope are cancelled when the dialog leaves composition, so a pending
    // save or pairing call does not outlive the dialog.
    val scope = rememberCoroutineScope()
    // The remember has no key, so initialName only seeds the field on first composition, and later
    // changes to it are ignored.
    var editNameInput by remember { mutableStateOf(initialName) }
    // The holder object is kept alongside the delegated variable because the holder, not the
    // Boolean value, is what gets passed to updateDriverName.
    val isSavingNameState = remember { mutableStateOf(false) }
    var isSavingName by isSavingNameState
    val editNameErrorState = remember { mutableStateOf<String?>(null) }
    var editNameError by editNameErrorState

    // While a save is running, back presses and outside taps are swallowed, so the request cannot
    // be orphaned by closing the dialog.
    AlertDialog(
        onDismissRequest = { if (!isSavingName) onDismiss() },
        confirmButton = {
            Button(
                onClick = {
                    val newName = editNameInput.trim()
                    if (newName.isEmpty()) { editNameError = "Name darf nicht leer sein"; return@Button }
                    isSavingName = true; editNameError = null
                    scope.launch {
                        // The name is trimmed first, so "  Max  " is sent as "Max", while "   "
                        // becomes empty and sets the error instead. The loading flag is set and
                        // the old error cleared before the coroutine starts.
                        updateDriverName(apiClient, newName, sessionManager, onUserUpdated, onDismiss, context, isSavingNameState, editNameErrorState)
                    }
                },
                enabled = !isSavingName && editNameInput.isNotBlank()
            ) {
                // The spinner replaces the label while saving, and the disabled button blocks
                // double submits.
                if (isSavingName) CircularProgressIndicator(modifier = Modifier.size(16.dp), color = Color.White)
                else Text("Speichern")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !isSavingName) { Text("Abbrechen") }
        },
        title = { Text("Fahrernamen ändern") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(text = "Gib deinen gewünschten Standard-Anzeigenamen für Fahrergruppen an:", color = Color.LightGray, fontSize = 13.sp)
                OutlinedTextField(value = editNameInput, onValueChange = { editNameInput = it }, modifier = Modifier.fillMaxWidth(), enabled = !isSavingName, label = { Text("Anzeigename") }, singleLine = true)
                // The error stays visible while typing and is cleared only by the next accepted
                // save attempt.
                editNameError?.let { Text(text = it, color = Color(0xFFFF453A), fontSize = 12.sp) }
            }
        }
    )
}

/**
 * The dialog has two modes chosen by pairSuccessMessage: entry mode while it is null, and a
 * read-only success view once it is set.
 */
@Composable
fun PairDeviceDialog(
    initialToken: String,
    apiClient: ApiClient,
    onOpenScanner: () -> Unit,
    onDismiss: () -> Unit
) {
    val scope = rememberCoroutineScope()
    
    // WICHTIG: Das Token wird bei Änderung von initialToken neu gesetzt
    var pairTokenInput by remember(initialToken) { mutableStateOf(initialToken) }
    
    val isPairingLoadingState = remember { mutableStateOf(false) }
    var isPairingLoading by isPairingLoadingState
    val pairErrorState = remember { mutableStateOf<String?>(null) }
    var pairError by pairErrorState
    // A non-null value hides Cancel, turns the confirm button into a plain close, and replaces the
    // input row with the success banner.
    val pairSuccessMessageState = remember { mutableStateOf<String?>(null) }
    var pairSuccessMessage by pairSuccessMessageState

    AlertDialog(
        onDismissRequest = { if (!isPairingLoading) onDismiss() },
        confirmButton = {
            if (pairSuccessMessage != null) {
                // In success mode no request is pending, so closing needs no loading guard.
                Button(onClick = onDismiss) { Text("Schließen") }
            } else {
                // A token like " AB12 " is sent as "AB12". An all-space token is stopped here even
                // though the enabled check already requires a non-blank value.
                Button(
                    onClick = {
                        val code = pairTokenInput.trim()
                        if (code.isEmpty()) { pairError = "Bitte Pairing-Token eingeben"; return@Button }
                        isPairingLoading = true; pairError = null
                        scope.launch {
                            authorizePairingDevice(apiClient, code, isPairingLoadingState, pairSuccessMessageState, pairErrorState)
                        }
                    },
                    enabled = !isPairingLoading && pairTokenInput.isNotBlank()
                ) {
                    if (isPairingLoading) CircularProgressIndicator(modifier = Modifier.size(16.dp), color = Color.White)
                    else Text("Autorisieren")
                }
            }
        },
        dismissButton = { if (pairSuccessMessage == null) { TextButton(onClick = onDismiss, enabled = !isPairingLoading) { Text("Abbrechen") } } },
        title = { Text("Zweitgerät koppeln") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Delegated properties are not smart-cast, so the Text below still needs the elvis
                // fallback despite this null check.
                if (pairSuccessMessage != null) {
                    Surface(shape = RoundedCornerShape(8.dp), color = Color(0xFF34C759).copy(alpha = 0.15f), border = BorderStroke(1.dp, Color(0xFF34C759))) {
                        Row(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Icon(imageVector = Icons.Default.CheckCircle, contentDescription = null, tint = Color(0xFF34C759))
                            Spacer(modifier = Modifier.width(8.dp))
                            Text(text = pairSuccessMessage ?: "", color = Color.White, fontSize = 13.sp)
                        }
                    }
                } else {
                    Text(text = "Öffne die App auf deinem Zweitgerät und wähle 'Zweitgerät koppeln'. Gib hier den angezeigten Code ein:", color = Color.LightGray, fontSize = 13.sp)
                    
                    // The field takes weight(1f), so it fills whatever width the scanner button
                    // leaves.
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        // The field allows up to three lines instead of singleLine, so long tokens
                        // wrap rather than scroll.
                        OutlinedTextField(
                            value = pairTokenInput, 
                            onValueChange = { pairTokenInput = it }, 
                            modifier = Modifier.weight(1f), 
                            enabled = !isPairingLoading, 
                            label = { Text("Kopplungscode") },
                            maxLines = 3
                        )
                        // The scanner is only requested through the callback. The field changes
                        // afterwards only if the caller supplies a different initialToken, which
                        // re-keys the input state.
                        IconButton(onClick = onOpenScanner, enabled = !isPairingLoading) {
                            Icon(Icons.Default.QrCodeScanner, contentDescription = "Scannen")
                        }
                    }
                    
                    // Errors appear only in entry mode, because success mode replaces this whole
                    // branch.
                    pairError?.let { Text(text = it, color = Color(0xFFFF453A), fontSize = 12.sp) }
                }
            }
        }
    )
}

/**
 * Holds no state and shows no loading phase, so both buttons and outside dismissal always stay
 * active and simply invoke the caller's callbacks.
 */
@Composable
fun LogoutConfirmDialog(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { Button(onClick = onConfirm, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF453A))) { Text("Ausloggen") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Abbrechen") } },
        title = { Text("Ausloggen?") },
        text = { Text(text = "Dieser Vorgang trennt deine Verbindung und verlangt für weitere Talks ein neues Login. Fortfahren?", color = Color.LightGray, fontSize = 14.sp) }
    )
}
