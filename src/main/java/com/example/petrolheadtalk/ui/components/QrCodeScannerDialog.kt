package com.example.petrolheadtalk.ui.components

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

/**
 * Opens the camera scanner as soon as it is composed and reports exactly once: the scanned text
 * through onCodeScanned, or onDismiss when the scan is cancelled. The caller removes the dialog in
 * either callback.
 */
@Composable
fun QrCodeScannerDialog(
    title: String,
    subtitle: String,
    onDismiss: () -> Unit,
    onCodeScanned: (String) -> Unit
) {
    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
        val contents = result.contents
        if (contents != null) {
            onCodeScanned(contents)
        } else {
            // Back or a closed scanner activity yields no contents.
            onDismiss()
        }
    }

    // Keyed on Unit, so the scanner starts once per appearance of the dialog, not on recomposition.
    LaunchedEffect(Unit) {
        scanLauncher.launch(
            ScanOptions()
                .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                .setPrompt(subtitle)
                .setBeepEnabled(false)
                .setOrientationLocked(false)
        )
    }

    // Shown behind the scanner activity, so the user can still back out if it does not return.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Abbrechen")
            }
        },
        title = {
            Text(title, color = Color.White, fontWeight = FontWeight.Bold)
        },
        text = {
            Text(subtitle, color = Color.LightGray, fontSize = 14.sp)
        },
        shape = RoundedCornerShape(16.dp),
        containerColor = Color(0xFF1E1E1E)
    )
}
