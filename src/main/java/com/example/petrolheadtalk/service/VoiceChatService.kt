/*
 * Runs a push-to-talk voice session for one group as a foreground service. onStartCommand reads
 * the group and credentials and connects; SignalingClient carries floor control and SDP/ICE
 * messages, and WebRtcEngine carries the audio. Listener callbacks from the signaling client drive
 * a single PttState flow, and each change is mirrored into the notification text, audio focus, the
 * microphone and the floating overlay. A network callback and a retry loop reconnect after drops,
 * guarded by isLeavingExplicitly, isCleaningUp and the current state so that at most one reconnect
 * loop runs. The companion object starts and stops the service and lets other code reach the
 * running instance and the active group.
 */
package com.example.petrolheadtalk.service

import android.Manifest
import android.app.ForegroundServiceStartNotAllowedException
import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.provider.Settings
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.PermissionChecker

import com.example.petrolheadtalk.MainActivity
import com.example.petrolheadtalk.audio.AudioFocusController
import com.example.petrolheadtalk.audio.MediaButtonManager
import com.example.petrolheadtalk.audio.ToneFeedback
import com.example.petrolheadtalk.data.api.SessionManager
import com.example.petrolheadtalk.data.models.FloorStatus
import com.example.petrolheadtalk.data.models.Group
import com.example.petrolheadtalk.overlay.FloatingOverlayManager
import com.example.petrolheadtalk.realtime.SignalingClient
import com.example.petrolheadtalk.realtime.WebRtcEngine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Registers itself as the SignalingClient listener, so every server event for the session arrives
 * in the override methods below and is turned into PttState changes.
 */
class VoiceChatService : Service(), SignalingClient.Listener {

    private val binder = LocalBinder()
    /**
     * A plain Job, not a SupervisorJob, so an uncaught exception in one child cancels the whole
     * scope. onDestroy cancels it, which stops the state collectors, the ping loop, the reconnect
     * loop and the pending denied-to-idle delay together.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Main + Job())

    /**
     * lazy defers construction from field-initialization time, when a Service has no base context
     * attached yet, to the first use in onStartCommand or later.
     */
    private val sessionManager by lazy { SessionManager(this) }
    private var audioFocusController: AudioFocusController? = null
    private var toneFeedback: ToneFeedback? = null
    private var mediaButtonManager: MediaButtonManager? = null
    private var overlayManager: FloatingOverlayManager? = null
    private var wakeLock: PowerManager.WakeLock? = null

    // Parameters for current active group
    private var isAppInForeground: Boolean = true
    /**
     * Becomes true after the first successful startForeground; later failures then fall back to a
     * plain notification update instead of doing nothing.
     */
    private var isForegroundServiceStarted: Boolean = false
    /**
     * Empty means there is no active room: triggerReconnect, the retry loop and the network
     * callbacks all check this and do nothing.
     */
    private var groupId: String = ""
    private var groupName: String = ""
    /**
     * Compared with the speakerId of floor events to tell our own grant apart from another
     * member's.
     */
    private var currentUserId: String = ""
    private var currentUsername: String = ""

    // Communication layer classes
    private var signalingClient: SignalingClient? = null
    private var rtcEngine: WebRtcEngine? = null

    // Exposed states
    private val _pttState = MutableStateFlow<PttState>(PttState.Disconnected)
    val pttState: StateFlow<PttState> = _pttState

    /**
     * Holds the strings from the participants list and the usernames from join/leave events; as a
     * Set, equal names count once and one leave removes the name.
     */
    private val _onlineMembers = MutableStateFlow<Set<String>>(emptySet())
    val onlineMembers: StateFlow<Set<String>> = _onlineMembers

    /**
     * Latest round-trip time reported by the engine; null whenever monitoring is stopped.
     */
    private val _pingMs = MutableStateFlow<Long?>(null)
    val pingMs: StateFlow<Long?> = _pingMs

    private var pingJob: Job? = null

    /**
     * Cancels any earlier loop first, so repeated onConnected calls never stack two loops. The
     * engine reports through a callback, so a value lands whenever the engine answers, not at a
     * fixed point in the loop; the first request goes out about 500 ms after connecting and then
     * one every 1500 ms.
     */
    private fun startPingMonitoring() {
        pingJob?.cancel()
        pingJob = serviceScope.launch {
            delay(500) // Short initial delay before the first measurement
            while (isActive) {
                rtcEngine?.getRoundTripTime { rtt ->
                    _pingMs.value = rtt
                }
                delay(1500)
            }
        }
    }

    private fun stopPingMonitoring() {
        pingJob?.cancel()
        pingJob = null
        // Cleared so the UI shows no stale ping while offline or reconnecting.
        _pingMs.value = null
    }

    /**
     * Lets a component bound in the same process call the service directly, for example to collect
     * its flows or drive PTT.
     */
    inner class LocalBinder : Binder() {
        fun getService(): VoiceChatService = this@VoiceChatService
    }

    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    private var connectivityManager: ConnectivityManager? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var reconnectJob: Job? = null
    /**
     * Set to true only in onDestroy and reset to false by each start command. While true, no
     * reconnect starts and onDisconnected leaves the state untouched.
     */
    private var isLeavingExplicitly: Boolean = false
    /**
     * Set by a press until its grant or refusal arrives, so a release before then withdraws it.
     * stopPtt and onFloorGranted are synchronized, so a release and a grant never interleave.
     */
    @Volatile
    private var isFloorRequested: Boolean = false

    /**
     * Checks only the INTERNET capability of the active network, not VALIDATED, so a network that
     * merely claims internet still lets the retry loop make an attempt.
     */
    private fun isNetworkConnected(): Boolean {
        val cm = connectivityManager ?: return false
        val activeNetwork = cm.activeNetwork ?: return false
        val capabilities = cm.getNetworkCapabilities(activeNetwork) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Several guards allow at most one loop. Because it only starts from Disconnected, the initial
     * connect from onStartCommand, which sets Connecting, is never doubled, and a disconnect
     * reported during an attempt finds the loop already active and is skipped.
     */
    private fun triggerReconnect(reason: String) {
        if (isLeavingExplicitly) return
        if (groupId.isEmpty()) return
        
        // Check if reconnect job is already running
        if (reconnectJob?.isActive == true) {
            Log.d("VoiceChatService", "Reconnect already running, skipping trigger (reason: $reason)")
            return
        }

        // Only reconnect from the Disconnected state
        if (_pttState.value !is PttState.Disconnected) {
            Log.d("VoiceChatService", "Not disconnected (${_pttState.value}), skipping reconnect trigger (reason: $reason)")
            return
        }

        // Each round rebuilds the whole communication layer, then waits for the outcome of the
        // attempt. A failed or timed-out attempt falls through to the backoff delay and tries
        // again. The loop only ends on success, cancellation, an explicit leave or a cleared
        // group.
        reconnectJob = serviceScope.launch {
            Log.d("VoiceChatService", "Starting reconnect loop (reason: $reason)...")
            _pttState.value = PttState.Connecting
            startForegroundNotification("Verbindung wird wiederhergestellt...")

            // Delay grows by half each round and is capped at 5000 ms: 1500, 2250, 3375, then 5062
            // is capped to 5000, and it stays at 5000.
            var backoffMs = 1500L
            
            while (isActive && !isLeavingExplicitly && groupId.isNotEmpty()) {
                // Credentials are read fresh from SessionManager on every round, not taken from
                // the start intent.
                val url = sessionManager.getServerUrl()
                val token = sessionManager.getToken()
                
                var isAttempting = false
                if (url.isNotEmpty() && !token.isNullOrEmpty() && isNetworkConnected()) {
                    Log.d("VoiceChatService", "Network is available, attempting reconnect...")
                    
                    // Clean up old connection 
                    cleanupCommunication()
                    
                    // Initialize new communication layer
                    initializeCommunication(url, token)
                    isAttempting = true
                } else {
                    Log.d("VoiceChatService", "Network not yet ready or credentials missing, waiting...")
                }
                
                if (isAttempting) {
                    // Wait for the connection to transition to Idle (connected) or remain Disconnected (if error)
                    var waitCount = 0
                    // At most 25 polls of 200 ms, so about 5 s. It stops early once onConnected
                    // sets Idle or onDisconnected sets Disconnected.
                    while (waitCount < 25 && _pttState.value == PttState.Connecting && isActive) {
                        delay(200) // Poll every 200ms for total 5 seconds timeout
                        waitCount++
                    }

                    // Any state other than Connecting or Disconnected, such as Idle or Receiving,
                    // means the socket came up.
                    if (_pttState.value !is PttState.Connecting && _pttState.value !is PttState.Disconnected) {
                        Log.d("VoiceChatService", "Reconnect successful! Exiting reconnect loop.")
                        break // Successfully connected!
                    }
                }

                // Wait exponential backoff up to 5 seconds before retrying signaling again
                delay(backoffMs)
                // Applied after every round, including rounds where no attempt was made because
                // the network or credentials were not ready.
                backoffMs = (backoffMs * 1.5).toLong().coerceAtMost(5000L)
            }
            // Reached only when the loop ends by itself. When onConnected cancels the job, the
            // pending delay throws, and onConnected clears the field instead.
            reconnectJob = null
        }
    }

    /**
     * True only while cleanupCommunication runs; onDisconnected checks it to tell a teardown we
     * started from a real drop.
     */
    private var isCleaningUp: Boolean = false

    /**
     * Stops the ping, disconnects signaling, then releases the engine. Each step catches its own
     * exceptions, so one failure does not leave the other half alive. Both references are nulled
     * whatever happens.
     */
    private fun cleanupCommunication() {
        isCleaningUp = true
        try {
            stopPingMonitoring()
            try {
                signalingClient?.disconnect()
            } catch (e: Exception) {
                Log.w("VoiceChatService", "Error disconnecting signaling client", e)
            }
            signalingClient = null

            try {
                rtcEngine?.release()
            } catch (e: Exception) {
                Log.w("VoiceChatService", "Error releasing WebRtcEngine", e)
            }
            rtcEngine = null
        } finally {
            isCleaningUp = false
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Published for the companion helpers; onDestroy clears it only if it still points at this
        // instance.
        instance = this
        audioFocusController = AudioFocusController(this)
        toneFeedback = ToneFeedback()

        // The media button goes through togglePtt, so a button press is ignored unless the state
        // is Idle or Transmitting.
        mediaButtonManager = MediaButtonManager(this) {
            // Media button toggles PTT
            togglePtt()
        }

        // Register state collectors to update overlay button states
        serviceScope.launch {
            // Every state change also calls updateOverlay, which shows or hides the overlay. Going
            // Disconnected therefore hides it, and reconnecting shows it again when the other
            // conditions hold.
            pttState.collect { state ->
                overlayManager?.updatePttState(state)
                updateOverlay()
            }
        }
        serviceScope.launch {
            onlineMembers.collect { members ->
                overlayManager?.updateOnlineMembers(members)
            }
        }

        // Partial wake lock keeps the CPU running while the screen is off
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        // Held for the whole voice session; onDestroy releases it.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PetrolHeadTalk::VoiceWakeLock").apply {
            acquire()
        }

        // Initialize connectivity listener
        connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // Registered as the default-network callback, so these methods follow whichever network
        // the system currently uses for the app.
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onLost(network: Network) {
                // Hops onto the main dispatcher so the state is changed on the same thread as the
                // rest of the service.
                serviceScope.launch(Dispatchers.Main) {
                    Log.d("VoiceChatService", "OS reported network lost (Airplane mode / Wi-Fi off / tunnel)!")
                    
                    // Update UI to disconnected/offline state immediately
                    stopPingMonitoring()
                    // Marks the session offline at once without tearing anything down; the retry
                    // loop calls cleanupCommunication before its next attempt.
                    _pttState.value = PttState.Disconnected
                    _onlineMembers.value = emptySet()
                    audioFocusController?.abandonFocus()
                    startForegroundNotification("Offline (Kein Netz)")
                }
            }

            // Only kicks off a reconnect; triggerReconnect's own guards still decide whether one
            // starts.
            override fun onAvailable(network: Network) {
                serviceScope.launch(Dispatchers.Main) {
                    Log.d("VoiceChatService", "OS reported network available!")
                    if (_pttState.value is PttState.Disconnected && groupId.isNotEmpty() && !isLeavingExplicitly) {
                        triggerReconnect("Network available")
                    }
                }
            }

            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                // Only a network that is both validated and has internet triggers a reconnect, so
                // capability changes on a captive or unvalidated network are ignored.
                if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
                    networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    serviceScope.launch(Dispatchers.Main) {
                        if (_pttState.value is PttState.Disconnected && groupId.isNotEmpty() && !isLeavingExplicitly) {
                            Log.d("VoiceChatService", "OS network validated, triggering reconnect...")
                            triggerReconnect("Network validated")
                        }
                    }
                }
            }
        }

        try {
            // networkCallback is assigned just above, so it is non-null here. A registration
            // failure is only logged, and the service then runs without network-driven reconnects.
            connectivityManager?.registerDefaultNetworkCallback(networkCallback!!)
        } catch (e: Exception) {
            Log.e("VoiceChatService", "Failed to register network callback", e)
        }
    }

    /**
     * A null intent, as a sticky restart may deliver, skips the whole block, so no notification is
     * posted and no connection is made.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null) {
            // Reset explicit leaving flag when a new connection starts
            isLeavingExplicitly = false
            groupId = intent.getStringExtra(EXTRA_GROUP_ID) ?: ""
            groupName = intent.getStringExtra(EXTRA_GROUP_NAME) ?: "Gruppe"
            val serverUrl = intent.getStringExtra(EXTRA_SERVER_URL) ?: sessionManager.getServerUrl()
            // Falls back in order: intent extra, then stored token, then empty. userId and
            // username fall back the same way to the stored user.
            val token = intent.getStringExtra(EXTRA_TOKEN) ?: sessionManager.getToken() ?: ""
            currentUserId = intent.getStringExtra(EXTRA_USER_ID) ?: sessionManager.getUser()?.id ?: ""
            currentUsername = intent.getStringExtra(EXTRA_USERNAME) ?: sessionManager.getUser()?.defaultName ?: ""

            if (groupId.isNotEmpty()) {
                // Published through the companion flow so other screens can see which group has a
                // live session; only the id and name are filled in.
                _activeGroup.value = Group(groupId, groupName, "", "")
            }

            // Setup initial notification immediately
            startForegroundNotification("Verbinde mit $groupName...")

            // Connect Signaling
            cleanupCommunication()
            // cleanupCommunication runs first with isCleaningUp set, so a previous client's
            // disconnect does not mark the state Disconnected or start a reconnect.
            initializeCommunication(serverUrl, token)
        }
        // Asks the system to recreate the service if it is killed.
        return START_STICKY
    }

    /**
     * State goes to Connecting before the client connects, so the retry loop's wait sees
     * Connecting until onConnected or onDisconnected changes it. The candidate lambda reads
     * signalingClient when it runs, so ICE candidates go to whichever client is current at that
     * moment.
     */
    private fun initializeCommunication(serverUrl: String, token: String) {
        _pttState.value = PttState.Connecting
        rtcEngine = WebRtcEngine(this) { candidateJson ->
            signalingClient?.sendCandidate(candidateJson)
        }
        val client = SignalingClient(serverUrl, token, groupId, this)
        client.connect()
        signalingClient = client
    }

    private fun startForegroundNotification(statusText: String) {
        // Double-check if we have RECORD_AUDIO permission right before starting.
        if (PermissionChecker.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PermissionChecker.PERMISSION_GRANTED) {
            Log.e("VoiceChatService", "RECORD_AUDIO permission not granted! Cannot run foreground service.")
            // Without the microphone permission, the service stops itself rather than running a
            // microphone-type foreground service.
            stopSelf()
            return
        }

        val notificationIntent = Intent(this, MainActivity::class.java).apply {
            action = ACTION_NAVIGATE_TO_DRIVE
            // Reuse the existing MainActivity instance if it is open
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra(EXTRA_GROUP_ID, groupId)
            putExtra(EXTRA_GROUP_NAME, groupName)
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, refreshing its group
        // extras on each update.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, notificationIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(this, "petrolhead_talk_voice_channel")
            .setContentTitle("PetrolHeadTalk: $groupName")
            .setContentText(statusText)
            .setSmallIcon(com.example.petrolheadtalk.R.drawable.ic_launcher_monochrome)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setAutoCancel(false)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build()

        // Mark the notification ongoing and not clearable
        notification.flags = notification.flags or Notification.FLAG_ONGOING_EVENT or Notification.FLAG_NO_CLEAR

        try {
            // Stays 0 below Q; R and above also declare media playback next to microphone.
            var foregroundServiceType = 0
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                foregroundServiceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                foregroundServiceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            }
            // Each call replaces the notification under NOTIFICATION_ID, so status updates simply
            // call this method again.
            ServiceCompat.startForeground(
                this,
                NOTIFICATION_ID,
                notification,
                foregroundServiceType
            )
            isForegroundServiceStarted = true
        } catch (e: Exception) {
            Log.e("VoiceChatService", "Error starting/updating foreground notification", e)
            // Handle ForegroundServiceStartNotAllowedException for Android 12+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (e is ForegroundServiceStartNotAllowedException) {
                    Log.e("VoiceChatService", "ForegroundServiceStartNotAllowedException: App not in valid state to start foreground service.")
                }
            }
            // If already started successfully once, fallback to standard notification update
            if (isForegroundServiceStarted) {
                try {
                    NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, notification)
                } catch (ne: Exception) {
                    Log.e("VoiceChatService", "Error updating notification via NotificationManagerCompat", ne)
                }
            }
        }
    }

    // --- PTT Control Methods ---

    fun startPtt() {
        // A press only counts from Idle; while Receiving, Connecting, Disconnected or Denied it
        // does nothing.
        if (_pttState.value !is PttState.Idle) return

        // Request transient audio focus before asking for the floor
        audioFocusController?.requestTransientFocus()

        // Send request_floor signal
        isFloorRequested = true
        // Focus is requested before the floor, so playback is already ducked when the grant tone
        // plays.
        signalingClient?.requestFloor()
    }

    /**
     * First branch: the press is still waiting for an answer. It withdraws the request and drops
     * focus, and the state stays Idle because Transmitting was never reached.
     */
    @Synchronized
    fun stopPtt() {
        // A release before the grant withdraws the request, so the late grant leaves the
        // microphone off.
        if (_pttState.value is PttState.Idle && isFloorRequested) {
            // Cleared under the lock, so a grant that comes later sees false and leaves the
            // microphone off.
            isFloorRequested = false
            signalingClient?.releaseFloor()
            audioFocusController?.abandonFocus()
            return
        }
        // Second branch: after a grant or a denial, it turns the microphone off, tells the server,
        // plays the release tone and returns to Idle.
        if (_pttState.value == PttState.Transmitting || _pttState.value == PttState.Denied /* if we pressed but were denied */) {
            rtcEngine?.setMicrophoneEnabled(false)
            signalingClient?.releaseFloor()
            toneFeedback?.playFloorReleased()
            audioFocusController?.abandonFocus()
            _pttState.value = PttState.Idle
            startForegroundNotification("Bereit zum Sprechen")
        }
    }

    /**
     * Forces Transmitting or Denied back to Idle without a tone. A request still waiting in Idle
     * is left as it is.
     */
    fun resetPttIfStuck() {
        if (_pttState.value is PttState.Transmitting || _pttState.value is PttState.Denied) {
            rtcEngine?.setMicrophoneEnabled(false)
            signalingClient?.releaseFloor()
            audioFocusController?.abandonFocus()
            _pttState.value = PttState.Idle
            startForegroundNotification("Bereit zum Sprechen")
        }
    }

    /**
     * Only flips between Transmitting and Idle; all other states ignore the toggle.
     */
    fun togglePtt() {
        if (_pttState.value == PttState.Transmitting) {
            stopPtt()
        } else if (_pttState.value is PttState.Idle) {
            startPtt()
        }
    }

    // --- SignalingClient.Listener Callbacks ---

    override fun onConnected() {
        // Cancel any active reconnect job
        reconnectJob?.cancel()
        // Cancelling ends the retry loop in the middle of its wait, which is how that loop sees a
        // successful reconnect.
        reconnectJob = null

        // Once connected via websocket, set state to Idle
        _pttState.value = PttState.Idle
        startForegroundNotification("Bereit zum Sprechen")
        // Started only after a socket connect; every disconnect path stops it again.
        startPingMonitoring()

        // Initialize WebRTC peer connection and start handshake
        rtcEngine?.createPeerConnection { offerJson ->
            signalingClient?.sendOffer(offerJson)
        }
    }

    /**
     * Cleanup of ping, members and focus always runs. The state change and the reconnect are
     * skipped during our own teardown or an explicit leave.
     */
    override fun onDisconnected() {
        stopPingMonitoring()
        _onlineMembers.value = emptySet()
        audioFocusController?.abandonFocus()
        if (!isCleaningUp && !isLeavingExplicitly) {
            _pttState.value = PttState.Disconnected
            startForegroundNotification("Verbindung getrennt")
            
            // Trigger reconnect loop if active room exists
            if (groupId.isNotEmpty()) {
                // If the retry loop is already running, this trigger is skipped and the loop's own
                // wait sees the Disconnected state.
                triggerReconnect("WebSocket disconnected")
            }
        }
    }

    override fun onError(message: String) {
        Log.e("VoiceChatService", "Signaling error: $message")
    }

    override fun onParticipantsList(participants: List<String>) {
        // Replaces the whole set; later join/leave events edit it one name at a time.
        _onlineMembers.value = participants.toSet()
    }

    override fun onFloorStatus(status: FloorStatus) {
        // Update UI basing on status fields
        updateFloorUI(status)
    }

    /**
     * Synchronized with stopPtt, so the check of isFloorRequested and the microphone switch cannot
     * interleave with a release.
     */
    @Synchronized
    override fun onFloorGranted(speakerId: String, speakerName: String, status: FloorStatus) {
        // Our own grant only counts if this device still has a request open.
        if (speakerId == currentUserId) {
            // A grant for a request already withdrawn by stopPtt is ignored; the server releases
            // the floor when that release arrives.
            if (!isFloorRequested) return
            isFloorRequested = false
            // We are the ones who requested and got it!
            toneFeedback?.playFloorGranted()
            rtcEngine?.setMicrophoneEnabled(true)
            _pttState.value = PttState.Transmitting
            startForegroundNotification("\uD83D\uDD34 Du sprichst...")
        } else {
            // Someone else got floor. Request transient focus to keep audio ducked since hearing others
            audioFocusController?.requestTransientFocus()
            // Keeps our microphone off while another member holds the floor.
            rtcEngine?.setMicrophoneEnabled(false)
            _pttState.value = PttState.Receiving(speakerName)
            startForegroundNotification("🎙️ $speakerName spricht...")
        }
    }

    /**
     * Clears the pending request so a late release does not send a second releaseFloor for it.
     */
    override fun onFloorDenied(status: FloorStatus) {
        isFloorRequested = false
        toneFeedback?.playFloorDenied()
        audioFocusController?.abandonFocus()
        _pttState.value = PttState.Denied
        startForegroundNotification("Leitung belegt")
        
        // Return to idle after 1.2 seconds
        serviceScope.launch {
            // Reverts to Idle after 1200 ms, but only if nothing else changed the state in the
            // meantime, so a grant or release that arrives first is not overwritten.
            delay(1200)
            if (_pttState.value == PttState.Denied) {
                _pttState.value = PttState.Idle
                startForegroundNotification("Bereit zum Sprechen")
            }
        }
    }

    /**
     * Sent by the server when the floor frees up; the state returns to Idle whoever was speaking.
     */
    override fun onFloorReleased() {
        rtcEngine?.setMicrophoneEnabled(false)
        audioFocusController?.abandonFocus()
        _pttState.value = PttState.Idle
        startForegroundNotification("Bereit zum Sprechen")
    }

    /**
     * Same reset as a release, plus the release tone and a notification that names the timeout.
     */
    override fun onFloorTimeout() {
        toneFeedback?.playFloorReleased()
        
        rtcEngine?.setMicrophoneEnabled(false)
        audioFocusController?.abandonFocus()
        _pttState.value = PttState.Idle
        startForegroundNotification("Bereit zum Sprechen (Timeout erreicht)")
    }

    override fun onOfferReceived(sdp: String) {
        // Incoming offers are ignored
    }

    override fun onAnswerReceived(sdp: String) {
        // Completes the handshake begun in onConnected.
        rtcEngine?.handleRemoteAnswer(sdp)
    }

    override fun onCandidateReceived(candidateJson: String) {
        rtcEngine?.handleRemoteCandidate(candidateJson)
    }

    override fun onPeerJoined(userId: String, username: String) {
        // Adds the username, not the id, to match the set's contents.
        _onlineMembers.value = _onlineMembers.value + username
    }

    override fun onPeerLeft(userId: String, username: String) {
        _onlineMembers.value = _onlineMembers.value - username
    }

    /**
     * Free floor means Idle, even overriding Transmitting. An occupied floor held by another
     * member means Receiving, with a fallback name when none is given. An occupied floor held by
     * ourselves changes nothing.
     */
    private fun updateFloorUI(status: FloorStatus) {
        if (!status.isOccupied) {
            // Floor is free
            _pttState.value = PttState.Idle
            audioFocusController?.abandonFocus()
            startForegroundNotification("Bereit zum Sprechen")
        } else {
            // Floor is occupied
            if (status.speakerId != currentUserId) {
                val name = status.speakerName ?: "Fahrer"
                _pttState.value = PttState.Receiving(name)
                audioFocusController?.requestTransientFocus()
                startForegroundNotification("🎙️ $name spricht...")
            }
        }
    }

    /**
     * Called through the companion helper when the app moves between foreground and background.
     */
    fun updateForegroundState(inForeground: Boolean) {
        isAppInForeground = inForeground
        updateOverlay()
    }

    /**
     * The overlay appears only when all four hold: enabled in settings, overlay permission
     * granted, app in the background and not Disconnected. Otherwise it is hidden but kept for
     * reuse.
     */
    fun updateOverlay() {
        val isEnabled = sessionManager.isOverlayEnabled()
        val hasPermission = Settings.canDrawOverlays(this)
        val connected = _pttState.value !is PttState.Disconnected

        if (isEnabled && hasPermission && !isAppInForeground && connected) {
            // Built lazily on first show; after that only the speaker position is refreshed from
            // settings.
            if (overlayManager == null) {
                overlayManager = FloatingOverlayManager(
                    this,
                    { startPtt() },
                    { stopPtt() },
                    { togglePtt() },
                    { openDrivingScreen() },
                    sessionManager.getOverlaySpeakerPosition()
                )
            } else {
                overlayManager?.setSpeakerPosition(sessionManager.getOverlaySpeakerPosition())
            }
            // Pushes the current values at once, since the collectors only fire on later changes.
            overlayManager?.updatePttState(_pttState.value)
            overlayManager?.updateOnlineMembers(_onlineMembers.value)
            overlayManager?.show()
        } else {
            overlayManager?.hide()
        }
    }

    /**
     * NEW_TASK is needed because the activity is started from a service context.
     */
    private fun openDrivingScreen() {
        val intent = Intent(this, MainActivity::class.java).apply {
            action = ACTION_NAVIGATE_TO_DRIVE
            // Return to existing instance of MainActivity
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra(EXTRA_GROUP_ID, groupId)
            putExtra(EXTRA_GROUP_NAME, groupName)
        }
        startActivity(intent)
    }

    /**
     * isLeavingExplicitly is set before any teardown, so disconnect callbacks fired by
     * cleanupCommunication neither change state nor start a reconnect.
     */
    override fun onDestroy() {
        super.onDestroy()
        isLeavingExplicitly = true
        _activeGroup.value = null
        reconnectJob?.cancel()
        reconnectJob = null
        
        // Cancels every coroutine in the scope, including the collectors and the denied-to-idle
        // delay.
        serviceScope.cancel()
        overlayManager?.destroy()
        overlayManager = null
        // A newer instance may already have replaced this one, so it is cleared only if it still
        // points here.
        if (instance == this) {
            instance = null
        }
        networkCallback?.let {
            try {
                connectivityManager?.unregisterNetworkCallback(it)
            } catch (e: Exception) {
                Log.e("VoiceChatService", "Error unregistering network callback", e)
            }
        }
        // Runs after the network callback is removed, so no onAvailable can start a reconnect once
        // the communication layer is gone.
        cleanupCommunication()
        audioFocusController?.abandonFocus()
        toneFeedback?.release()
        mediaButtonManager?.release()
        // Releasing a lock that is not held throws, hence the check.
        if (wakeLock?.isHeld == true) {
            wakeLock?.release()
        }
    }

    /**
     * Intent extras shared by start, onStartCommand and the notification and overlay intents, plus
     * a process-wide handle on the running service.
     */
    companion object {
        const val EXTRA_GROUP_ID = "extra_group_id"
        const val EXTRA_GROUP_NAME = "extra_group_name"
        const val EXTRA_SERVER_URL = "extra_server_url"
        const val EXTRA_TOKEN = "extra_token"
        const val EXTRA_USER_ID = "extra_user_id"
        const val EXTRA_USERNAME = "extra_username"
        const val ACTION_NAVIGATE_TO_DRIVE = "com.example.petrolheadtalk.ACTION_NAVIGATE_TO_DRIVE"

        /**
         * Static, so observers can watch it without binding; it is set by onStartCommand and
         * cleared in onDestroy.
         */
        private val _activeGroup = MutableStateFlow<Group?>(null)
        val activeGroup: StateFlow<Group?> = _activeGroup

        /**
         * Null while no service is running; the helper functions below then do nothing.
         */
        private var instance: VoiceChatService? = null

        /**
         * Every value travels as an intent extra; onStartCommand reads them and falls back to
         * stored session values for missing ones.
         */
        fun start(
            context: Context,
            groupId: String,
            groupName: String,
            serverUrl: String,
            token: String,
            userId: String,
            username: String
        ) {
            val intent = Intent(context, VoiceChatService::class.java).apply {
                putExtra(EXTRA_GROUP_ID, groupId)
                putExtra(EXTRA_GROUP_NAME, groupName)
                putExtra(EXTRA_SERVER_URL, serverUrl)
                putExtra(EXTRA_TOKEN, token)
                putExtra(EXTRA_USER_ID, userId)
                putExtra(EXTRA_USERNAME, username)
            }
            // On O and above, the service must call startForeground soon after this;
            // onStartCommand does so through startForegroundNotification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        fun stop(context: Context) {
            val intent = Intent(context, VoiceChatService::class.java)
            context.stopService(intent)
        }

        /**
         * Does nothing when the service is not running, so calling it from activity lifecycle code
         * is harmless.
         */
        fun setAppInForeground(inForeground: Boolean) {
            instance?.updateForegroundState(inForeground)
        }

        fun updateOverlaySettings() {
            instance?.updateOverlay()
        }

        /**
         * One id for every status update, so each update replaces the previous notification.
         */
        const val NOTIFICATION_ID = 1001
    }
}
