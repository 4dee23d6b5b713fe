/*
 * Draws a 240 dp circular push-to-talk button whose colour and icon come from getPttStatusVisuals
 * for the current PttState and mode, and which pulses while the state is Transmitting or
 * Receiving. All input goes through one pointerInput block: in toggle mode each tap calls
 * onTogglePtt, otherwise each press calls onStartPtt and its release calls onStopPtt. The caller
 * owns the PTT state; this composable only reads pttState and reports gestures.
 */
package com.example.petrolheadtalk.ui.drive.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.petrolheadtalk.service.PttState

/**
 * Big circular PTT button — the heart of the Driving Screen.
 *
 * Press-and-hold = talk by default; in toggle mode a tap toggles PTT instead.
 */
@Composable
fun DrivingPttButton(
    pttState: PttState,
    toggleMode: Boolean,           // true = tap to toggle, false = press-and-hold
    onStartPtt: () -> Unit,
    onStopPtt: () -> Unit,
    onTogglePtt: () -> Unit,
    modifier: Modifier = Modifier
) {
    val visuals = getPttStatusVisuals(pttState, toggleMode)

    // Animate pulse when transmitting or receiving
    val infiniteTransition = rememberInfiniteTransition(label = "pulse")
    // The transition runs whenever the button is composed, even when idle. Reverse plays the 600
    // ms tween back, so scale goes 1.0 to 1.08 and back in 1.2 s.
    val pulseScale by infiniteTransition.animateFloat(
        initialValue = 1f,
        targetValue = 1.08f,
        animationSpec = infiniteRepeatable(
            animation = tween(600, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "scale"
    )
    // In any other state scale snaps straight to 1f with no easing back.
    val currentScale = if (pttState is PttState.Transmitting || pttState is PttState.Receiving) pulseScale else 1f

    // Scale comes before clip and border, so the circle, fill and ring all grow together. At 1.08
    // the 240 dp button draws about 259 dp, but its layout size stays 240 dp.
    Box(
        contentAlignment = Alignment.Center,
        modifier = modifier
            .size(240.dp)
            .scale(currentScale)
            .clip(CircleShape)
            .background(
                brush = Brush.radialGradient(
                    listOf(visuals.color.copy(alpha = 0.85f), visuals.color.copy(alpha = 0.5f))
                )
            )
            .border(6.dp, visuals.color, CircleShape)
            // Press-and-hold gesture for non-toggle mode; tap-toggle for toggle mode.
            // The finally block makes sure `onStopPtt` also runs when the hold is
            // interrupted by cancellation or an exception, so PTT never stays active.
            .pointerInput(toggleMode) {
                // Because pointerInput is keyed on toggleMode, switching modes cancels this
                // coroutine. A hold in progress then still ends through the finally block.
                if (toggleMode) {
                    detectTapGestures(onTap = { onTogglePtt() })
                } else {
                    awaitPointerEventScope {
                        while (true) {
                            // Passing false means a down already consumed by another handler still
                            // starts PTT.
                            awaitFirstDown(requireUnconsumed = false)
                            // onStartPtt is called before the try block, so every start is matched
                            // by exactly one onStopPtt.
                            onStartPtt()
                            try {
                                // The loop ends only when no pointer is pressed. With two fingers
                                // down, lifting one keeps transmitting.
                                var anyDown = true
                                while (anyDown) {
                                    val event = awaitPointerEvent()
                                    anyDown = event.changes.any { it.pressed }
                                }
                            } finally {
                                onStopPtt()
                            }
                        }
                    }
                }
            }
    ) {
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The content description stays "PTT" in every state; only the icon image changes.
            Icon(
                imageVector = visuals.icon,
                contentDescription = "PTT",
                modifier = Modifier.size(80.dp),
                tint = Color.White
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = "PTT",
                color = Color.White,
                fontSize = 26.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 2.sp
            )
        }
    }
}
