/*
 * Holds the fixed icon content for the header's leave-room button: a white 18dp exit icon with an
 * accessible label.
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

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * A Kotlin function type that takes RowScope as its first parameter can be assigned where a
 * RowScope receiver lambda is expected. buttonScope is never read. contentDescription lets screen
 * readers announce the action from the icon alone.
 */
internal val leaveRoomButtonContent: @Composable (RowScope) -> Unit =
    @Composable { buttonScope ->
        Icon(
            Icons.AutoMirrored.Filled.ExitToApp,
            contentDescription = "Raum verlassen",
            modifier = Modifier.size(18.dp),
            tint = Color.White,
        )
    }
