/*
 * Renders the settings screen as a Compose function that keeps local state mirrors of stored
 * session values and writes each change back to the SessionManager. A lifecycle observer re-checks
 * the system overlay permission on every resume. A one-shot effect refreshes the user from the
 * server. Overlay changes are written to the session first and then pushed to VoiceChatService.
 * Boolean flags decide which dialog is shown, and the QR scanner passes its result into the
 * pairing dialog through a shared token state.
 */
package com.example.petrolheadtalk.ui.settings

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.petrolheadtalk.data.api.ApiClient
import com.example.petrolheadtalk.data.api.SessionManager
import com.example.petrolheadtalk.theme.cockpitBackground
import com.example.petrolheadtalk.theme.cockpitSurface
import com.example.petrolheadtalk.ui.settings.components.AccountSettingsCard
import com.example.petrolheadtalk.ui.settings.components.AppInfoCard
import com.example.petrolheadtalk.ui.settings.components.EditDriverNameDialog
import com.example.petrolheadtalk.ui.settings.components.LogoutConfirmDialog
import com.example.petrolheadtalk.ui.settings.components.OverlaySettingsCard
import com.example.petrolheadtalk.ui.settings.components.PairDeviceDialog
import com.example.petrolheadtalk.ui.settings.components.ServerSettingsCard

/**
 * Einstellungsbildschirm:
 * Zeigt Account-Informationen, die Overlay-Einstellungen, den aktuell verwendeten Server
 * sowie App-Informationen.
 * Bietet Dialoge zum Anpassen des Fahrernamens, zum Verknüpfen eines Zweitgeräts
 * und zum Abmelden.
 */
@Composable
fun SettingsScreen(
    sessionManager: SessionManager,
    apiClient: ApiClient,
    onBack: () -> Unit,
    onLogout: () -> Unit
) {
    // The context is used for overlay permission checks, toasts and launching the system
    // permission screen.
    val context = LocalContext.current
    
    // Zurück-Handler ist deaktiviert; zurück geht es über den Button in der TopAppBar
    BackHandler(enabled = false) {
        onBack()
    }

    // Lokaler Zustand für Komponentendaten
    var currentUser by remember { mutableStateOf(sessionManager.getUser()) }
    // The value is read once from the session and kept by remember across recompositions, so later
    // changes come only from ServerSettingsCard below.
    var serverUrl by remember { mutableStateOf(sessionManager.getServerUrl()) }

    // Dialog-Status
    var showEditNameDialog by remember { mutableStateOf(false) }
    var showPairDialog by remember { mutableStateOf(false) }
    // The scanner flag is separate from the pairing flag, so the scanner can open on top of the
    // pairing dialog without closing it.
    var showPairScannerDialog by remember { mutableStateOf(false) }
    // This holds the token shared between the scanner and the pairing dialog. It is cleared each
    // time the pairing dialog is opened from the account card.
    var pairTokenInput by remember { mutableStateOf("") }
    var showLogoutDialog by remember { mutableStateOf(false) }

    // Overlay-Status
    var isOverlayEnabled by remember { mutableStateOf(sessionManager.isOverlayEnabled() && Settings.canDrawOverlays(context)) }
    // Like the server URL, this is read from the session once and then updated only through
    // onPositionChange.
    var overlaySpeakerPosition by remember { mutableStateOf(sessionManager.getOverlaySpeakerPosition()) }

    // Überwache das System-Rechte-Fenster: Aktualisiere den Switch automatisch, wenn der Nutzer aus dem Einstellungsmenü zurückkommt
    val lifecycleOwner = androidx.lifecycle.compose.LocalLifecycleOwner.current
    // The effect is keyed on the lifecycle owner, so a new owner gets a fresh observer and the old
    // one is removed in onDispose.
    DisposableEffect(lifecycleOwner) {
        val obs = androidx.lifecycle.LifecycleEventObserver { _, event ->
            if (event == androidx.lifecycle.Lifecycle.Event.ON_RESUME) {
                // The permission can be changed in system settings while this screen is in the
                // background, so it is read again on each resume.
                val hasPermission = Settings.canDrawOverlays(context)
                val enabledPref = sessionManager.isOverlayEnabled()
                
                // There are three cases. Preference on with permission shows the switch on.
                // Missing permission forces both the switch and the stored preference off.
                // Permission granted with the preference off leaves the switch unchanged.
                if (enabledPref && hasPermission) {
                    isOverlayEnabled = true
                } else if (!hasPermission) {
                    isOverlayEnabled = false
                    // Clearing the stored flag keeps later reads of isOverlayEnabled from
                    // reporting an overlay the system would not allow.
                    sessionManager.setOverlayEnabled(false)
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(obs)
        // Removing the observer stops resume events from reaching a screen that has left
        // composition.
        onDispose { lifecycleOwner.lifecycle.removeObserver(obs) }
    }

    // Effekt: Nutzerdaten vom Server neu laden und lokal speichern
    LaunchedEffect(Unit) {
        // The Unit key makes this request run once each time the screen enters composition.
        val meResult = apiClient.getMe()
        meResult.onSuccess { response ->
            sessionManager.saveUser(response.user)
            // On success the user is saved and then assigned to state, which recomposes the
            // account card. On failure neither happens, and the session user read at start stays
            // on screen.
            currentUser = response.user
        }
    }

    // The dialogs below are siblings of the Scaffold rather than children, so they draw over the
    // whole screen.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = "Einstellungen",
                        style = MaterialTheme.typography.titleMedium,
                        fontSize = 16.sp,
                        color = Color.White,
                        overflow = TextOverflow.Ellipsis
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Zurück",
                            tint = Color.White
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = cockpitSurface,
                    navigationIconContentColor = Color.White,
                    titleContentColor = Color.White
                )
            )
        },
        containerColor = cockpitBackground
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // 1. Account Card
            AccountSettingsCard(
                currentUser = currentUser,
                sessionManager = sessionManager,
                apiClient = apiClient,
                onEditNameClick = { showEditNameDialog = true },
                onPairDeviceClick = {
                    pairTokenInput = ""
                    showPairDialog = true
                },
                onLogoutClick = { showLogoutDialog = true },
                onUserUpdate = { updatedUser ->
                    currentUser = updatedUser
                }
            )

            // 2. Overlay-Setting Card
            OverlaySettingsCard(
                isOverlayEnabled = isOverlayEnabled,
                overlaySpeakerPosition = overlaySpeakerPosition,
                onToggleOverlay = { enabled ->
                    if (enabled) {
                        // Without the permission, the switch and the stored preference both stay
                        // off. The user is sent to the system page for this package, and the
                        // resume observer re-reads the state on return.
                        if (!Settings.canDrawOverlays(context)) {
                            val msg = "Bitte erlaube das Überlagern anderer Apps für PetrolHeadTalk"
                            Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                            // The package URI opens the permission page for this app directly
                            // instead of the full list of apps.
                            val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}"))
                            context.startActivity(intent)
                        } else {
                            isOverlayEnabled = true
                            sessionManager.setOverlayEnabled(true)
                            // The preference is saved before the service is notified, so the
                            // service call comes after the new value is stored.
                            com.example.petrolheadtalk.service.VoiceChatService.updateOverlaySettings()
                        }
                    } else {
                        isOverlayEnabled = false
                        sessionManager.setOverlayEnabled(false)
                        // Turning the overlay off needs no permission check and always takes
                        // effect at once.
                        com.example.petrolheadtalk.service.VoiceChatService.updateOverlaySettings()
                    }
                },
                onPositionChange = { pos ->
                    overlaySpeakerPosition = pos
                    sessionManager.setOverlaySpeakerPosition(pos)
                    com.example.petrolheadtalk.service.VoiceChatService.updateOverlaySettings()
                }
            )

            // 3. Serveradresse Card
            ServerSettingsCard(
                currentServerUrl = serverUrl,
                onServerSelected = { newUrl ->
                    serverUrl = newUrl
                    sessionManager.setServerUrl(newUrl)
                    Toast.makeText(context, "Server geändert auf: $newUrl", Toast.LENGTH_SHORT).show()
                }
            )

            // 4. Info Card
            AppInfoCard()
        }
    }

    // --- DIALOGS ---

    // Namen ändern
    if (showEditNameDialog) {
        // When no user is loaded, the dialog starts with an empty name.
        EditDriverNameDialog(
            initialName = currentUser?.defaultName ?: "",
            apiClient = apiClient,
            sessionManager = sessionManager,
            onUserUpdated = { updatedUser ->
                currentUser = updatedUser
            },
            onDismiss = { showEditNameDialog = false }
        )
    }

    // Zweitgerät verknüpfen (API Pairing Dialog)
    if (showPairDialog) {
        // The dialog gets the current pairTokenInput, which is empty when opened from the card and
        // holds the extracted token after a scan.
        PairDeviceDialog(
            initialToken = pairTokenInput,
            apiClient = apiClient,
            onOpenScanner = { showPairScannerDialog = true },
            onDismiss = { showPairDialog = false }
        )
    }

    // QR-Scanner Dialog für Pairing
    if (showPairScannerDialog) {
        // This is shown as a separate dialog while the pairing dialog stays open, because
        // showPairDialog is not changed here.
        com.example.petrolheadtalk.ui.components.QrCodeScannerDialog(
            title = "Pairing QR-Code scannen",
            subtitle = "Richte die Kamera auf den QR-Code des Zweitgeräts aus",
            onDismiss = { showPairScannerDialog = false },
            onCodeScanned = { tokenUrl ->
                showPairScannerDialog = false
                // Grenze Token auf echten Code ein, falls URL übergeben wird (z.B. ?token=)
                val extractedToken = if (tokenUrl.contains("token=")) {
                    // For "pair?token=abc123&v=2" the text after "token=" is "abc123&v=2", and
                    // cutting at "&" leaves "abc123". Without "&" the rest of the string is kept.
                    tokenUrl.substringAfter("token=").substringBefore("&").trim()
                } else {
                    // A scan without "token=" is taken as the raw token, only trimmed of
                    // surrounding whitespace.
                    tokenUrl.trim()
                }
                pairTokenInput = extractedToken
            }
        )
    }

    // Logout-Bestätigung
    if (showLogoutDialog) {
        // The session is cleared before onLogout runs, so the logout callback runs with the local
        // session already removed.
        LogoutConfirmDialog(
            onConfirm = {
                showLogoutDialog = false
                sessionManager.clearSession()
                onLogout()
            },
            onDismiss = { showLogoutDialog = false }
        )
    }
}
