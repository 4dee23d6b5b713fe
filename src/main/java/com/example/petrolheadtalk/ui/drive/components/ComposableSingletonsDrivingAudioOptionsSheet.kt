/*
 * Fixed, parameterless Compose content for a driving audio options sheet: a status badge label and
 * two option rows, one for steering-wheel or headset button control and one for music ducking.
 * Both rows use the same layout: a full-width row with 14dp padding, a 36dp circular icon holder,
 * a 12dp spacer and a weighted text column. They read no state, so each call draws the same thing.
 * Only the steering row shows the badge, by passing activeBadgeContent into its Surface.
 */
@file:Suppress(
    "kotlin:S6517",
    "MagicNumber",
    "NullableToStringCall",
    "UnknownNullness",
    "UnusedImports",
    "UnusedPrivateMember",
    "PackageDirectoryMismatch",
    "RemoveRedundantQualifierName",
)

package com.example.petrolheadtalk.ui.drive.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeMute
import androidx.compose.material.icons.filled.Headset
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal val activeBadgeContent: @Composable () -> Unit = @Composable {
    Text(
        modifier = Modifier.padding(
            horizontal = 6.dp,
            vertical = 2.dp,
        ),
        text = "AKTIV",
        color = Color(0xFF34C759),
        fontSize = 9.sp,
        fontWeight = FontWeight.Bold,
    )
}

internal val steeringButtonOptionRow: @Composable () -> Unit = @Composable {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 36dp circle holds a 20dp icon, so Alignment.Center leaves (36 - 20) / 2 = 8dp of
        // tinted margin on each side.
        Box(
            modifier = Modifier
                .size(36.dp)
                .background(Color(0xFF34C759).copy(alpha = 0.15f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // contentDescription is null, so screen readers skip the icon; the title and
            // description texts carry the meaning instead.
            Icon(
                Icons.Default.Headset,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = Color(0xFF34C759),
            )
        }
        Spacer(modifier = Modifier.width(12.dp))
        // weight(1f) gives the column only the width left after the icon box, spacer and badge are
        // measured, so long description text wraps instead of pushing the badge out of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                "Lenkrad-Taste (Play/Pause)",
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                "Hardware-Taste am Lenkrad oder Headset steuert Sprechen",
                color = Color.Gray,
                fontSize = 12.sp,
            )
        }
        // The trailing chip has 6dp rounded corners and a 0.5dp border, and its content is
        // activeBadgeContent.
        Surface(
            shape = RoundedCornerShape(6.dp),
            color = Color(0xFF34C759).copy(alpha = 0.15f),
            border = BorderStroke(0.5.dp, Color(0xFF34C759)),
            content = activeBadgeContent,
        )
    }
}

/**
 * This row uses the steering row's layout with a different accent color and icon, but it has no
 * trailing badge, so its weighted column reaches the row's end padding.
 */
internal val audioDuckingOptionRow: @Composable () -> Unit = @Composable {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(36.dp)
                .background(Color(0xFFFF9500).copy(alpha = 0.15f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The AutoMirrored icon flips horizontally in right-to-left layouts.
            Icon(
                Icons.AutoMirrored.Filled.VolumeMute,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = Color(0xFFFF9500),
            )
        }
        Spacer(modifier = Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                "Musik-Ducking / Audio-Focus",
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                "Musik pausiert automatisch bei eingehendem oder ausgehendem Sprechen",
                color = Color.Gray,
                fontSize = 12.sp,
            )
        }
    }
}
