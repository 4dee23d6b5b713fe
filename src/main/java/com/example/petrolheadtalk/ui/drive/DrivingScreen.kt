/*
 * The screen shown during a ride. It reads push-to-talk state, online members and ping from a
 * voice chat service that may be null, and passes them to the header, member list, status
 * indicator and talk button. While the screen is shown, it keeps the display awake and asks the
 * service to reset a stuck push-to-talk each time the lifecycle resumes. A bottom sheet holds the
 * audio options, and the toggle-mode choice made there is kept as screen state. That choice
 * decides whether the button uses start and stop or toggle. With no service, placeholder state
 * shows Connecting, no members and no ping, and button presses do nothing.
 */
package com.example.petrolheadtalk.ui.drive

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.BottomSheetScaffold
import androidx.compose.material3.SheetValue
import androidx.compose.material3.rememberBottomSheetScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.petrolheadtalk.data.models.Group
import com.example.petrolheadtalk.service.PttState
import com.example.petrolheadtalk.service.VoiceChatService
import com.example.petrolheadtalk.ui.drive.components.DrivingAudioOptionsContent
import com.example.petrolheadtalk.ui.drive.components.DrivingHeader
import com.example.petrolheadtalk.ui.drive.components.DrivingMemberListCard
import com.example.petrolheadtalk.ui.drive.components.DrivingPttButton
import com.example.petrolheadtalk.ui.drive.components.DrivingSheetDragHandle
import com.example.petrolheadtalk.ui.drive.components.DrivingStatusIndicator
import kotlinx.coroutines.launch

@Composable
fun DrivingScreen(
    group: Group,
    service: VoiceChatService?,
    onLeaveRide: () -> Unit
) {
    // While the service is null, a remembered fallback holds Connecting. Once a service is passed
    // in, its state flow drives recomposition instead.
    val pttState by service?.pttState?.collectAsState()
        ?: remember { mutableStateOf<PttState>(PttState.Connecting) }
    // Online members are a set of strings, so a repeated entry cannot show twice. The set stays
    // empty until a service exists.
    val onlineMembers by service?.onlineMembers?.collectAsState()
        ?: remember { mutableStateOf(emptySet<String>()) }
    // A null ping is passed to the header unchanged, both before a service exists and whenever the
    // service itself reports null.
    val pingMs by service?.pingMs?.collectAsState()
        ?: remember { mutableStateOf<Long?>(null) }

    // Keep screen on while driving
    val view = androidx.compose.ui.platform.LocalView.current
    // Keyed on the view, so a new view gets the flag and onDispose clears it on the old one.
    DisposableEffect(view) {
        view.keepScreenOn = true
        onDispose { view.keepScreenOn = false }
    }

    // Reset PTT if it's stuck when the app comes back to foreground
    val lifecycleOwner = androidx.lifecycle.compose.LocalLifecycleOwner.current
    // The observer is removed on dispose. Without that, a new lifecycle owner would leave the old
    // observer registered and still calling the service. Keyed on the service too, so a service
    // that binds later is the one reset.
    DisposableEffect(lifecycleOwner, service) {
        val observer = androidx.lifecycle.LifecycleEventObserver { _, event ->
            if (event == androidx.lifecycle.Lifecycle.Event.ON_RESUME) {
                // If the service is still null at resume time, nothing is reset.
                service?.resetPttIfStuck()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Starts false and lives only in this composition, so the choice is lost when the screen
    // leaves composition.
    var toggleMode by remember { mutableStateOf(false) }

    val scope = rememberCoroutineScope()
    val scaffoldState = rememberBottomSheetScaffoldState()
    // Bottom inset of the navigation bar. Adding it to the peek height keeps 52 dp of the
    // collapsed sheet visible above the bar. For example, a 48 dp inset gives a 100 dp peek.
    val navBarBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    val sheetPeekHeight = 52.dp + navBarBottom

    BottomSheetScaffold(
        scaffoldState = scaffoldState,
        sheetPeekHeight = sheetPeekHeight,
        sheetDragHandle = {
            val isExpanded = scaffoldState.bottomSheetState.targetValue == SheetValue.Expanded
            DrivingSheetDragHandle(isExpanded, navBarBottom) {
                // Sheet transitions are suspend functions, so the handle click launches them in
                // the screen's coroutine scope.
                scope.launch {
                    // This checks the settled currentValue, while the handle's arrow uses
                    // targetValue, and the two can differ mid-animation. Expanded goes back to the
                    // peek height; any other value expands.
                    if (scaffoldState.bottomSheetState.currentValue == SheetValue.Expanded)
                        scaffoldState.bottomSheetState.partialExpand()
                    else
                        scaffoldState.bottomSheetState.expand()
                }
            }
        },
        sheetShape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
        sheetContainerColor = Color(0xFF1E1E1E),
        sheetContentColor = Color.White,
        containerColor = Color.Black,
        sheetContent = {
            DrivingAudioOptionsContent(
                toggleMode = toggleMode,
                onToggleModeChange = { toggleMode = it }
            )
        }
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .padding(innerPadding)
                .padding(horizontal = 16.dp, vertical = 4.dp),
            contentAlignment  = Alignment.TopStart
        ) {
            // SpaceBetween pins the header to the top and the indicator and button to the bottom,
            // with the member card between them.
            Column(
                modifier            = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // ── Top: Ride info ──────────────────────────────────────────
                DrivingHeader(
                    groupName = group.name,
                    pttState  = pttState,
                    pingMs    = pingMs,
                    onLeaveRide = onLeaveRide
                )

                // ── Middle: Passenger list ──────────────────────────────────
                DrivingMemberListCard(onlineMembers = onlineMembers, pttState = pttState)

                // ── Bottom: PTT button ──────────────────────────────────────
                DrivingStatusIndicator(pttState = pttState, toggleMode = toggleMode)
                // Each callback reaches the service only when one exists. toggleMode decides which
                // of the three the button uses.
                DrivingPttButton(
                    pttState = pttState,
                    toggleMode = toggleMode,
                    onStartPtt = { service?.startPtt() },
                    onStopPtt = { service?.stopPtt() },
                    onTogglePtt = { service?.togglePtt() }
                )

                // Fixed gap below the button, added on top of the scaffold's inner padding.
                Spacer(Modifier.height(32.dp))
            }
        }
    }
}
