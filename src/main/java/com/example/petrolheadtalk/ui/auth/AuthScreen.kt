package com.example.petrolheadtalk.ui.auth

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.petrolheadtalk.data.api.ApiClient
import com.example.petrolheadtalk.data.api.SessionManager
import com.example.petrolheadtalk.util.QrCodeView
import kotlinx.coroutines.launch

/**
 * Login screen with three ways in: registering this device under a driver name, pairing it as a
 * second device of an existing account, or Google sign-in. Each flow saves the session itself and
 * then calls onLoginSuccess.
 */
@Composable
fun AuthScreen(
    sessionManager: SessionManager,
    apiClient: ApiClient,
    onLoginSuccess: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val deviceName = Build.MODEL

    // Plain MutableState objects, because the flows write to them directly.
    val driverName = remember { mutableStateOf("") }
    val isLoading = remember { mutableStateOf(false) }
    val isGoogleLoading = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf("") }
    val isPairingMode = remember { mutableStateOf(false) }
    val pairingToken = remember { mutableStateOf("") }
    val pairingStatus = remember { mutableStateOf("") }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF121212))
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            "PetrolHeadTalk",
            color = Color.White,
            fontSize = 30.sp,
            fontWeight = FontWeight.Bold
        )

        OutlinedTextField(
            value = driverName.value,
            onValueChange = { driverName.value = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isLoading.value,
            label = { Text("Fahrername") },
            singleLine = true
        )

        Button(
            onClick = {
                setErrorMessage(errorMessage, null)
                isLoading.value = true
                scope.launch {
                    registerDeviceAndSignIn(
                        apiClient, deviceName, driverName, isLoading,
                        sessionManager, onLoginSuccess, errorMessage
                    )
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = driverName.value.isNotBlank() && !isLoading.value,
            shape = RoundedCornerShape(12.dp)
        ) {
            Text("Gerät registrieren", fontWeight = FontWeight.Bold)
        }

        // Disabled while pairing runs, so a second tap cannot start another poller.
        OutlinedButton(
            onClick = {
                setErrorMessage(errorMessage, null)
                isLoading.value = true
                isPairingMode.value = true
                scope.launch {
                    pairingStarter(
                        scope, apiClient, deviceName, isLoading, pairingToken, pairingStatus,
                        isPairingMode, sessionManager, onLoginSuccess, errorMessage
                    )
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isLoading.value && !isPairingMode.value,
            shape = RoundedCornerShape(12.dp)
        ) {
            Text("Als Zweitgerät anmelden")
        }

        if (isPairingMode.value) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                if (pairingToken.value.isNotEmpty()) {
                    QrCodeView(content = pairingToken.value, modifier = Modifier.size(220.dp))
                    // Selectable, so the token can also be copied and typed in on the main device.
                    SelectionContainer {
                        Text(
                            pairingToken.value,
                            color = Color.LightGray,
                            fontSize = 13.sp,
                            textAlign = TextAlign.Center
                        )
                    }
                }
                if (pairingStatus.value.isNotEmpty()) {
                    Text(pairingStatus.value, color = Color.Gray, fontSize = 13.sp)
                }
                // Leaving pairing mode ends pairingPoller's loop after its current wait.
                TextButton(onClick = {
                    isPairingMode.value = false
                    pairingToken.value = ""
                    pairingStatus.value = ""
                }) {
                    Text("Abbrechen")
                }
            }
        }

        Button(
            onClick = {
                setErrorMessage(errorMessage, null)
                isGoogleLoading.value = true
                scope.launch {
                    googleSignInFlow(
                        context, apiClient, deviceName, isGoogleLoading,
                        sessionManager, onLoginSuccess, errorMessage
                    )
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isGoogleLoading.value && !isLoading.value,
            shape = RoundedCornerShape(12.dp)
        ) {
            if (isGoogleLoading.value) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = MaterialTheme.colorScheme.onPrimary,
                    strokeWidth = 2.dp
                )
            } else {
                Text("Mit Google anmelden")
            }
        }

        if (isLoading.value) {
            CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
        }

        if (errorMessage.value.isNotEmpty()) {
            Text(
                errorMessage.value,
                color = Color(0xFFFF453A),
                fontSize = 13.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}
