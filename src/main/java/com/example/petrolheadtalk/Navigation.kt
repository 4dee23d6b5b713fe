/*
 * Shows one of four screens, chosen by a remembered AppScreen value, and owns the binding to
 * VoiceChatService for the voice session. The start screen depends on whether a session is logged
 * in, and the screen callbacks move between screens afterwards. Picking a group starts the
 * foreground service, binds to it and shows the driving screen with the bound instance. Whenever
 * the service reports an active group, the UI binds to it and jumps to that group's driving
 * screen.
 */
package com.example.petrolheadtalk

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.example.petrolheadtalk.data.api.ApiClient
import com.example.petrolheadtalk.data.api.SessionManager
import com.example.petrolheadtalk.data.models.Group
import com.example.petrolheadtalk.service.VoiceChatService
import com.example.petrolheadtalk.ui.auth.AuthScreen
import com.example.petrolheadtalk.ui.drive.DrivingScreen
import com.example.petrolheadtalk.ui.groups.GroupListScreen
import com.example.petrolheadtalk.ui.settings.SettingsScreen

/**
 * [pendingInviteCode] — код приглашения из открытой ссылки на лобби, если пользователь уже вошёл.
 */
@Composable
fun AppNavigation(
    context: Context,
    sessionManager: SessionManager,
    apiClient: ApiClient,
    pendingInviteCode: String? = null,
    onInviteCodeConsumed: () -> Unit = {},
) {
    // Decided once, when this composable first enters the composition; later login or logout
    // changes reach it only through the screen callbacks.
    var currentScreen by remember {
        mutableStateOf<AppScreen>(
            if (sessionManager.isLoggedIn) AppScreen.GroupList else AppScreen.Auth
        )
    }
    // Runs again whenever the invite code changes. It sends a logged-in user to the group list,
    // which receives the code as initialInviteCode, but never pulls the user off an active ride.
    LaunchedEffect(pendingInviteCode) {
        if (!pendingInviteCode.isNullOrBlank() &&
            sessionManager.isLoggedIn &&
            currentScreen !is AppScreen.Driving
        ) {
            currentScreen = AppScreen.GroupList
        }
    }

    var boundService by remember { mutableStateOf<VoiceChatService?>(null) }
    // A non-null value means a bind has already been requested, even before onServiceConnected has
    // delivered the service.
    var serviceConnection by remember { mutableStateOf<ServiceConnection?>(null) }

    fun bindExistingService() {
        // Both the active-group effect and startAndBindService call this, so the guard keeps the
        // service bound only once.
        if (serviceConnection != null) return
        val conn = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                // If the binder is not a LocalBinder, the safe cast yields null and boundService
                // stays null.
                val binder = service as? VoiceChatService.LocalBinder
                boundService = binder?.getService()
            }
            override fun onServiceDisconnected(name: ComponentName) {
                boundService = null
            }
        }
        serviceConnection = conn
        // BIND_AUTO_CREATE creates the service if it is not already running.
        context.bindService(Intent(context, VoiceChatService::class.java), conn, Context.BIND_AUTO_CREATE)
    }

    // Авто-привязка когда foreground service активен.
    val activeGroupFromService by VoiceChatService.activeGroup.collectAsState()
    LaunchedEffect(activeGroupFromService) {
        // A null group means no session is active, so the current screen is left alone.
        val group = activeGroupFromService ?: return@LaunchedEffect
        bindExistingService()
        currentScreen = AppScreen.Driving(group)
    }

    fun startAndBindService(group: Group) {
        // If either the user or the token is missing, nothing starts, but onGroupSelected still
        // switches to the driving screen with a null service.
        val user = sessionManager.getUser() ?: return
        val token = sessionManager.getToken() ?: return
        VoiceChatService.start(
            context = context,
            groupId = group.id,
            groupName = group.name,
            serverUrl = sessionManager.getServerUrl(),
            token = token,
            userId = user.id,
            username = user.defaultName
        )
        bindExistingService()
    }

    fun stopAndUnbindService() {
        // Any exception from unbinding is ignored, and the state below is cleared either way.
        serviceConnection?.let { try { context.unbindService(it) } catch (_: Exception) {} }
        serviceConnection = null
        boundService = null
        // The service is stopped only after the local connection has been released.
        VoiceChatService.stop(context)
    }

    // Leaving the composition only unbinds. The service is not stopped, so a voice session
    // outlives the UI until onLeaveRide calls stopAndUnbindService.
    DisposableEffect(Unit) {
        onDispose {
            serviceConnection?.let { try { context.unbindService(it) } catch (_: Exception) {} }
            serviceConnection = null
            boundService = null
        }
    }

    // Captured in a val so the Driving branch can read screen.group.
    when (val screen = currentScreen) {
        is AppScreen.Auth -> AuthScreen(
            sessionManager = sessionManager,
            apiClient = apiClient,
            onLoginSuccess = { currentScreen = AppScreen.GroupList }
        )

        is AppScreen.GroupList -> GroupListScreen(
            apiClient = apiClient,
            sessionManager = sessionManager,
            onGroupSelected = { group ->
                startAndBindService(group)
                currentScreen = AppScreen.Driving(group)
            },
            onOpenSettings = { currentScreen = AppScreen.Settings },
            initialInviteCode = pendingInviteCode,
            onInviteCodeConsumed = onInviteCodeConsumed,
        )

        is AppScreen.Settings -> SettingsScreen(
            sessionManager = sessionManager,
            apiClient = apiClient,
            onBack = { currentScreen = AppScreen.GroupList },
            onLogout = { currentScreen = AppScreen.Auth }
        )

        is AppScreen.Driving -> DrivingScreen(
            group = screen.group,
            service = boundService,
            onLeaveRide = {
                stopAndUnbindService()
                currentScreen = AppScreen.GroupList
            }
        )
    }
}
