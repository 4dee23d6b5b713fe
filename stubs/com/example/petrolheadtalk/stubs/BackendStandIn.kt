// Stands in for the PetrolHeadTalk backend server, which is not part of this repository: the REST API
// under /api (device registration, pairing, Google sign-in, profile, groups, invites) and the
// push-to-talk signaling WebSocket /ws/talk (rooms, talk floor, WebRTC offer/answer). It runs on
// 127.0.0.1 inside the test JVM on MockWebServer and keeps all state in memory. The media server
// behind /ws/talk is not rebuilt: an offer gets an answer derived from it and one host candidate,
// but nothing listens for media.
package com.example.petrolheadtalk.stubs

import com.example.petrolheadtalk.data.models.Device
import com.example.petrolheadtalk.data.models.FloorStatus
import com.example.petrolheadtalk.data.models.GoogleLinkResponse
import com.example.petrolheadtalk.data.models.Group
import com.example.petrolheadtalk.data.models.GroupDetailResponse
import com.example.petrolheadtalk.data.models.GroupListResponse
import com.example.petrolheadtalk.data.models.GroupResponse
import com.example.petrolheadtalk.data.models.MeResponse
import com.example.petrolheadtalk.data.models.Member
import com.example.petrolheadtalk.data.models.OneTimeInvite
import com.example.petrolheadtalk.data.models.OneTimeInviteResponse
import com.example.petrolheadtalk.data.models.PairingInitResponse
import com.example.petrolheadtalk.data.models.RegisterDeviceResponse
import com.example.petrolheadtalk.data.models.SignalMessage
import com.example.petrolheadtalk.data.models.TierLimits
import com.example.petrolheadtalk.data.models.User
import com.example.petrolheadtalk.data.models.UserAuthProvider
import com.example.petrolheadtalk.realtime.CandidatePayload
import com.example.petrolheadtalk.realtime.SdpPayload
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.net.ServerSocketFactory
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class BackendStandIn(private val floorTimeoutMs: Long = 20_000) : Closeable {

    private class Account(val id: String, var defaultName: String, val createdAt: String) {
        var tier = "free"
        val providers = mutableListOf<UserAuthProvider>()
    }

    private class GroupEntry(val id: String, val name: String, val creatorId: String, var inviteCode: String) {
        /** User id -> display name in this group, in joining order. */
        val members = LinkedHashMap<String, String>()
    }

    private class Invite(val groupId: String, val expiresAt: Instant) {
        var used = false
    }

    private class Pairing(val sessionId: String, val newDeviceName: String, val expiresAt: Instant) {
        /** The user who scanned the code; null until then. */
        var userId: String? = null
    }

    /** One /ws/talk connection. raw is its TCP socket, closed to drop the connection from here. */
    private class Peer(val userId: String, val groupId: String, val raw: Socket?, val sdpSession: Int, val mediaPort: Int) {
        var ws: WebSocket? = null
        var gone = false
        val candidates = mutableListOf<String>()
    }

    private class Floor(val holder: Peer, val turn: Long)

    private class Caller(val user: Account, val device: Device)

    private class GoogleClaims(val subject: String, val email: String?, val name: String?)

    private class HttpError(val code: Int, message: String) : Exception(message)

    // One lock guards all state below; MockWebServer and OkHttp call in on several threads.
    private val lock = Any()
    @OptIn(ExperimentalSerializationApi::class)
    private val json = Json {
        encodeDefaults = true
        explicitNulls = false
        ignoreUnknownKeys = true
    }
    private val random = SecureRandom()
    private val server = MockWebServer()
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "floor-timeout").apply { isDaemon = true } }

    private val users = HashMap<String, Account>()
    private val devices = HashMap<String, Device>()
    private val tokens = HashMap<String, String>()          // bearer token -> device id
    private val groups = LinkedHashMap<String, GroupEntry>()
    private val invites = HashMap<String, Invite>()          // one-time code -> invite
    private val pairings = HashMap<String, Pairing>()        // pairing token -> session
    private val googleLinks = HashMap<String, String>()      // Google subject -> user id
    private val peers = mutableListOf<Peer>()
    private val floors = HashMap<String, Floor>()            // group id -> current speaker
    private val rawSockets = HashMap<Int, Socket>()          // accept order (= connectionIndex) -> socket
    private var accepted = 0
    private var turns = 0L
    private var nextMediaPort = 40_000

    val url: String
        get() = "http://127.0.0.1:${server.port}"

    fun start(): BackendStandIn {
        server.serverSocketFactory = TrackingServerSocketFactory()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    /**
     * MockWebServer.close() waits for every connection, and a WebSocket only ends once its close
     * handshake is done on both sides. Closing the TCP sockets first ends them at once.
     */
    override fun close() {
        val sockets = synchronized(lock) {
            timer.shutdownNow()
            peers.forEach { it.gone = true }
            peers.clear()
            floors.clear()
            rawSockets.values.toList().also { rawSockets.clear() }
        }
        sockets.forEach { runCatching { it.close() } }
        server.close()
    }

    /** For tests: ends the user's open WebSockets from the server side, as a lost connection would. */
    fun dropSockets(userId: String) {
        synchronized(lock) { peers.filter { it.userId == userId }.forEach { drop(it) } }
    }

    // --- HTTP ---

    private fun handle(request: RecordedRequest): MockResponse = synchronized(lock) {
        try {
            if (request.failure != null) throw HttpError(400, "Ungültige Anfrage")
            if (request.url.pathSegments == listOf("ws", "talk")) upgrade(request) else route(request)
        } catch (e: HttpError) {
            failure(e.code, e.message ?: "Fehler")
        }
    }

    private fun route(request: RecordedRequest): MockResponse {
        val segments = request.url.pathSegments
        fun at(method: String, pattern: String): Boolean {
            val parts = pattern.trim('/').split('/')
            return request.method == method && parts.size == segments.size &&
                parts.indices.all { parts[it] == "*" || parts[it] == segments[it] }
        }
        return when {
            at("POST", "/api/auth/register") -> register(body(request))
            at("POST", "/api/auth/pair/init") -> initPairing(body(request))
            at("GET", "/api/auth/pair/poll/*") -> pollPairing(segments[4])
            at("POST", "/api/auth/pair/authorize/*") -> authorizePairing(caller(request), segments[4])
            at("POST", "/api/auth/google/login") -> googleLogin(body(request))
            at("POST", "/api/auth/google/link") -> googleLink(caller(request), body(request))
            at("GET", "/api/users/me") -> me(caller(request))
            at("PUT", "/api/users/me") -> updateMe(caller(request), body(request))
            at("GET", "/api/groups") -> listGroups(caller(request))
            at("POST", "/api/groups") -> createGroup(caller(request), body(request))
            at("POST", "/api/groups/join") -> joinGroup(caller(request), body(request))
            at("GET", "/api/groups/*") -> groupDetails(caller(request), segments[2])
            at("DELETE", "/api/groups/*") -> deleteGroup(caller(request), segments[2])
            at("POST", "/api/groups/*/leave") -> leaveGroup(caller(request), segments[2])
            at("DELETE", "/api/groups/*/members/*") -> removeMember(caller(request), segments[2], segments[4])
            at("POST", "/api/groups/*/invite-code/reroll") -> rerollInviteCode(caller(request), segments[2])
            at("POST", "/api/groups/*/invites/one-time") -> oneTimeInvite(caller(request), segments[2])
            at("PUT", "/api/groups/*/me") -> updateDisplayName(caller(request), segments[2], body(request))
            else -> throw HttpError(404, "Nicht gefunden")
        }
    }

    private fun register(body: JsonObject): MockResponse {
        val name = body.text("default_name")
        if (name.isEmpty()) throw HttpError(400, "Name darf nicht leer sein")
        return newSession(newUser(name), body.text("device_name"))
    }

    private fun initPairing(body: JsonObject): MockResponse {
        val pairing = Pairing(uuid(), body.text("new_device_name"), Instant.now().plus(5, ChronoUnit.MINUTES))
        val token = newToken()
        pairings[token] = pairing
        return ok(PairingInitResponse.serializer(), PairingInitResponse(pairing.sessionId, token, iso(pairing.expiresAt)))
    }

    private fun pollPairing(token: String): MockResponse {
        val pairing = openPairing(token)
        val user = pairing.userId?.let { users[it] } ?: throw HttpError(403, "Noch nicht autorisiert")
        pairings.remove(token)
        return newSession(user, pairing.newDeviceName)
    }

    private fun authorizePairing(caller: Caller, token: String): MockResponse {
        openPairing(token).userId = caller.user.id
        return ok()
    }

    private fun openPairing(token: String): Pairing {
        val pairing = pairings[token]
        if (pairing == null || !pairing.expiresAt.isAfter(Instant.now())) {
            pairings.remove(token)
            throw HttpError(404, "Pairing-Token ungültig oder abgelaufen")
        }
        return pairing
    }

    private fun googleLogin(body: JsonObject): MockResponse {
        val claims = googleClaims(body.text("id_token"))
        val user = googleLinks[claims.subject]?.let { users[it] }
            ?: newUser(claims.name ?: claims.email?.substringBefore('@') ?: "Fahrer").also { linkGoogle(it, claims) }
        return newSession(user, body.text("device_name"))
    }

    private fun googleLink(caller: Caller, body: JsonObject): MockResponse {
        val claims = googleClaims(body.text("id_token"))
        val owner = googleLinks[claims.subject]
        when {
            owner == caller.user.id -> Unit // already linked to this account
            owner != null -> throw HttpError(409, "Dieses Google-Konto ist bereits mit einem anderen Konto verknüpft")
            caller.user.providers.any { it.provider == "google" } ->
                throw HttpError(409, "Dein Konto ist bereits mit einem anderen Google-Konto verknüpft")
            else -> linkGoogle(caller.user, claims)
        }
        return ok(GoogleLinkResponse.serializer(), GoogleLinkResponse(userOf(caller.user)))
    }

    private fun linkGoogle(user: Account, claims: GoogleClaims) {
        user.providers += UserAuthProvider(uuid(), user.id, "google", claims.subject, claims.email, now())
        googleLinks[claims.subject] = user.id
    }

    /** Reads sub, email and name from the middle (payload) part of the token; the signature is not checked. */
    private fun googleClaims(idToken: String): GoogleClaims {
        // Any token whose middle part decodes to JSON with a sub is accepted, since iss, aud and
        // exp are never read, unlike Google's own ID-token verification, which rejects a token
        // with a wrong issuer or audience or a past expiry.
        val payload = runCatching {
            json.parseToJsonElement(String(Base64.getUrlDecoder().decode(idToken.split('.')[1]))).jsonObject
        }.getOrNull() ?: throw HttpError(401, "Ungültiges Google-Token")
        val subject = payload.text("sub")
        if (subject.isEmpty()) throw HttpError(401, "Ungültiges Google-Token")
        return GoogleClaims(subject, payload.text("email").ifEmpty { null }, payload.text("name").ifEmpty { null })
    }

    private fun me(caller: Caller): MockResponse =
        ok(MeResponse.serializer(), MeResponse(userOf(caller.user), caller.device.id, limitsOf(caller.user.tier)))

    private fun updateMe(caller: Caller, body: JsonObject): MockResponse {
        val name = body.text("default_name")
        if (name.isEmpty()) throw HttpError(400, "Name darf nicht leer sein")
        caller.user.defaultName = name
        return me(caller)
    }

    private fun listGroups(caller: Caller): MockResponse {
        val mine = groups.values.filter { caller.user.id in it.members }.map { groupOf(it, caller.user.id) }
        return ok(GroupListResponse.serializer(), GroupListResponse(mine))
    }

    private fun createGroup(caller: Caller, body: JsonObject): MockResponse {
        val user = caller.user
        val name = body.text("name")
        if (name.isEmpty()) throw HttpError(400, "Gruppenname darf nicht leer sein")
        val limits = limitsOf(user.tier)
        if (groups.values.count { it.creatorId == user.id } >= limits.maxCreatedGroups) {
            throw HttpError(403, "Limit erreicht: Im ${user.tier.uppercase()}-Tarif kannst du maximal ${limits.maxCreatedGroups} Gruppe(n) erstellen.")
        }
        val group = GroupEntry(uuid(), name, user.id, newCode())
        group.members[user.id] = body.text("creator_display_name").ifEmpty { user.defaultName }
        groups[group.id] = group
        return ok(GroupResponse.serializer(), GroupResponse(groupOf(group, user.id)))
    }

    private fun joinGroup(caller: Caller, body: JsonObject): MockResponse {
        val user = caller.user
        val code = body.text("invite_code").uppercase()
        val invite = invites[code]?.takeIf { !it.used && it.expiresAt.isAfter(Instant.now()) }
        val group = groups.values.find { it.inviteCode == code } ?: invite?.let { groups[it.groupId] }
            ?: throw HttpError(404, "Einladungscode ungültig oder abgelaufen")
        if (user.id in group.members) throw HttpError(409, "Du bist bereits Mitglied dieser Gruppe")
        val max = limitsOf(users[group.creatorId]?.tier ?: "free").maxMembersPerGroup
        if (group.members.size >= max) throw HttpError(403, "Gruppe ist voll: maximal $max Mitglieder")
        group.members[user.id] = body.text("display_name").ifEmpty { user.defaultName }
        invite?.used = true
        return ok(GroupResponse.serializer(), GroupResponse(groupOf(group, user.id)))
    }

    private fun groupDetails(caller: Caller, groupId: String): MockResponse {
        val group = memberGroup(caller, groupId)
        val members = group.members.map { Member(it.key, it.value) }
        return ok(GroupDetailResponse.serializer(), GroupDetailResponse(groupOf(group, caller.user.id), members))
    }

    private fun deleteGroup(caller: Caller, groupId: String): MockResponse {
        creatorGroup(caller, groupId, "Nur der Ersteller kann die Gruppe löschen")
        kick(groupId, null)
        groups.remove(groupId)
        invites.values.removeIf { it.groupId == groupId }
        return ok()
    }

    private fun leaveGroup(caller: Caller, groupId: String): MockResponse {
        val group = memberGroup(caller, groupId)
        if (group.creatorId == caller.user.id) {
            throw HttpError(403, "Als Ersteller kannst du die Gruppe nicht verlassen, nur löschen")
        }
        kick(groupId, caller.user.id)
        group.members.remove(caller.user.id)
        return ok()
    }

    private fun removeMember(caller: Caller, groupId: String, userId: String): MockResponse {
        val group = creatorGroup(caller, groupId, "Nur der Ersteller kann Mitglieder entfernen")
        if (userId == caller.user.id) throw HttpError(400, "Du kannst dich nicht selbst entfernen")
        if (userId !in group.members) throw HttpError(404, "Mitglied nicht gefunden")
        kick(groupId, userId)
        group.members.remove(userId)
        return ok()
    }

    private fun rerollInviteCode(caller: Caller, groupId: String): MockResponse {
        val group = creatorGroup(caller, groupId, "Nur der Ersteller kann den Einladungscode erneuern")
        group.inviteCode = newCode()
        return ok(GroupResponse.serializer(), GroupResponse(groupOf(group, caller.user.id)))
    }

    private fun oneTimeInvite(caller: Caller, groupId: String): MockResponse {
        val group = memberGroup(caller, groupId)
        val code = newCode()
        val invite = Invite(group.id, Instant.now().plus(24, ChronoUnit.HOURS))
        invites[code] = invite
        return ok(OneTimeInviteResponse.serializer(), OneTimeInviteResponse(OneTimeInvite(code, iso(invite.expiresAt))))
    }

    private fun updateDisplayName(caller: Caller, groupId: String, body: JsonObject): MockResponse {
        val group = memberGroup(caller, groupId)
        val name = body.text("display_name")
        if (name.isEmpty()) throw HttpError(400, "Name darf nicht leer sein")
        group.members[caller.user.id] = name
        return ok()
    }

    private fun memberGroup(caller: Caller, groupId: String): GroupEntry {
        val group = groups[groupId] ?: throw HttpError(404, "Gruppe nicht gefunden")
        if (caller.user.id !in group.members) throw HttpError(403, "Du bist kein Mitglied dieser Gruppe")
        return group
    }

    private fun creatorGroup(caller: Caller, groupId: String, refusal: String): GroupEntry {
        val group = memberGroup(caller, groupId)
        if (group.creatorId != caller.user.id) throw HttpError(403, refusal)
        return group
    }

    private fun caller(request: RecordedRequest): Caller {
        val header = request.headers["Authorization"] ?: throw HttpError(401, "Nicht angemeldet")
        return callerFor(header.removePrefix("Bearer").trim())
    }

    private fun callerFor(token: String): Caller {
        val device = tokens[token]?.let { devices[it] } ?: throw HttpError(401, "Sitzung ungültig oder abgelaufen")
        val user = users[device.userId] ?: throw HttpError(401, "Sitzung ungültig oder abgelaufen")
        return Caller(user, device)
    }

    private fun newUser(name: String): Account = Account(uuid(), name, now()).also { users[it.id] = it }

    private fun newSession(user: Account, deviceName: String): MockResponse {
        val device = Device(uuid(), user.id, deviceName.ifEmpty { "Android-Gerät" })
        val token = newToken()
        devices[device.id] = device
        tokens[token] = device.id
        return ok(RegisterDeviceResponse.serializer(), RegisterDeviceResponse(userOf(user), device, token))
    }

    private fun userOf(user: Account) = User(user.id, user.defaultName, user.tier, user.providers.toList(), user.createdAt)

    /** Only the fields of Group: createGroup and joinGroup decode it without ignoreUnknownKeys. */
    private fun groupOf(group: GroupEntry, userId: String) =
        Group(group.id, group.name, group.creatorId, group.inviteCode, group.members[userId])

    private fun limitsOf(tier: String) = if (tier == "pro") TierLimits(10, 20) else TierLimits(1, 4)

    private fun body(request: RecordedRequest): JsonObject =
        runCatching { json.parseToJsonElement(request.body?.utf8().orEmpty()).jsonObject }
            .getOrElse { throw HttpError(400, "Ungültige Anfrage") }

    private fun JsonObject.text(key: String): String = (this[key] as? JsonPrimitive)?.contentOrNull?.trim().orEmpty()

    private fun <T> ok(serializer: KSerializer<T>, value: T) = respond(200, json.encodeToString(serializer, value))

    private fun ok() = respond(200, "{}")

    private fun failure(code: Int, message: String) = respond(code, buildJsonObject { put("error", message) }.toString())

    private fun respond(code: Int, body: String) =
        MockResponse.Builder().code(code).setHeader("Content-Type", "application/json; charset=utf-8").body(body).build()

    private fun uuid() = UUID.randomUUID().toString()

    private fun newToken() = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "")

    /** Six characters without look-alikes (0/O, 1/I), unique among group and one-time codes. */
    private fun newCode(): String {
        while (true) {
            val code = (1..6).map { CODE_CHARS[random.nextInt(CODE_CHARS.length)] }.joinToString("")
            if (code !in invites && groups.values.none { it.inviteCode == code }) return code
        }
    }

    private fun now() = iso(Instant.now())

    private fun iso(instant: Instant) = instant.truncatedTo(ChronoUnit.SECONDS).toString()

    // --- WebSocket /ws/talk ---

    private fun upgrade(request: RecordedRequest): MockResponse {
        val caller = callerFor(request.url.queryParameter("token").orEmpty())
        val group = memberGroup(caller, request.url.queryParameter("groupId").orEmpty())
        if (request.headers["Sec-WebSocket-Key"] == null) throw HttpError(400, "WebSocket-Upgrade erwartet")
        val peer = Peer(caller.user.id, group.id, rawSockets[request.connectionIndex], random.nextInt(Int.MAX_VALUE), nextMediaPort++)
        return MockResponse.Builder().webSocketUpgrade(TalkListener(peer)).build()
    }

    private inner class TalkListener(private val peer: Peer) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(lock) { join(peer, webSocket) }

        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(lock) { receive(peer, text) }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            synchronized(lock) { leave(peer) }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = synchronized(lock) { leave(peer) }
    }

    private fun join(peer: Peer, webSocket: WebSocket) {
        if (peer.gone) return
        peer.ws = webSocket
        peers += peer
        send(peer, SignalMessage(type = "participants_list", participants = onlineNames(peer.groupId)))
        send(peer, SignalMessage(type = "floor_status", floorStatus = floorStatus(peer.groupId)))
        val joined = SignalMessage(type = "peer_joined", senderId = peer.userId, senderName = nameOf(peer))
        others(peer).forEach { send(it, joined) }
    }

    private fun leave(peer: Peer) {
        if (peer.gone) return
        peer.gone = true
        if (!peers.remove(peer)) return
        val left = SignalMessage(type = "peer_left", senderId = peer.userId, senderName = nameOf(peer))
        others(peer).forEach { send(it, left) }
        if (floors[peer.groupId]?.holder === peer) {
            floors.remove(peer.groupId)
            val released = SignalMessage(type = "floor_released", senderId = peer.userId, senderName = nameOf(peer))
            room(peer.groupId).forEach { send(it, released) }
        }
    }

    /** Leaves the room at once, then cuts the TCP connection so the client sees a failure. */
    private fun drop(peer: Peer) {
        leave(peer)
        runCatching { peer.raw?.close() }
    }

    /** Drops the open WebSockets of a group, or of one user in it, when membership ends. */
    private fun kick(groupId: String, userId: String?) {
        room(groupId).filter { userId == null || it.userId == userId }.forEach { drop(it) }
    }

    private fun receive(peer: Peer, text: String) {
        if (peer.gone) return
        val message = runCatching { json.decodeFromString(SignalMessage.serializer(), text) }.getOrNull()
            ?: return send(peer, SignalMessage(type = "error", error = "Unlesbare Nachricht"))
        when (message.type) {
            "floor_request" -> requestFloor(peer)
            "floor_released" -> releaseFloor(peer)
            "offer" -> answer(peer, message.payload)
            "candidate" -> message.payload?.let { peer.candidates += it }
            else -> send(peer, SignalMessage(type = "error", error = "Unbekannter Nachrichtentyp: ${message.type}"))
        }
    }

    private fun requestFloor(peer: Peer) {
        if (floors[peer.groupId] != null) {
            return send(peer, SignalMessage(type = "floor_denied", floorStatus = floorStatus(peer.groupId)))
        }
        val turn = ++turns
        floors[peer.groupId] = Floor(peer, turn)
        val granted = SignalMessage(
            type = "floor_granted", senderId = peer.userId, senderName = nameOf(peer), floorStatus = floorStatus(peer.groupId)
        )
        room(peer.groupId).forEach { send(it, granted) }
        if (!timer.isShutdown) {
            timer.schedule(Runnable { synchronized(lock) { timeout(peer.groupId, turn) } }, floorTimeoutMs, TimeUnit.MILLISECONDS)
        }
    }

    private fun timeout(groupId: String, turn: Long) {
        val floor = floors[groupId]
        if (floor == null || floor.turn != turn) return
        floors.remove(groupId)
        val timedOut = SignalMessage(type = "floor_timeout", senderId = floor.holder.userId, senderName = nameOf(floor.holder))
        room(groupId).forEach { send(it, timedOut) }
    }

    private fun releaseFloor(peer: Peer) {
        if (floors[peer.groupId]?.holder !== peer) return
        floors.remove(peer.groupId)
        val released = SignalMessage(type = "floor_released", senderId = peer.userId, senderName = nameOf(peer))
        room(peer.groupId).forEach { send(it, released) }
    }

    /**
     * Answers with the offer's own lines, with this side's session origin, a=setup:active and without
     * the client's candidates, then sends one host candidate for this side. No media server exists
     * behind it; the answer only lets the client's negotiation finish.
     */
    private fun answer(peer: Peer, payload: String?) {
        val offer = runCatching { json.decodeFromString(SdpPayload.serializer(), payload.orEmpty()) }.getOrNull()
        if (offer == null || offer.type != "offer") {
            return send(peer, SignalMessage(type = "error", error = "Ungültiges SDP-Angebot"))
        }
        val lines = offer.sdp.lines().filter { it.isNotEmpty() && !it.startsWith("a=candidate:") && it != "a=end-of-candidates" }
        // Lines such as a=ice-ufrag, a=ice-pwd and a=fingerprint pass through unchanged, so the
        // answer repeats the client's own ICE credentials and DTLS fingerprint, unlike a WebRTC
        // answerer, which puts its own credentials and certificate fingerprint in its answer.
        val sdp = lines.joinToString("") { line ->
            when {
                line.startsWith("o=") -> "o=- ${peer.sdpSession} 2 IN IP4 127.0.0.1"
                line == "a=setup:actpass" -> "a=setup:active"
                else -> line
            } + "\r\n"
        }
        send(peer, SignalMessage(type = "answer", payload = json.encodeToString(SdpPayload.serializer(), SdpPayload("answer", sdp))))
        val mid = lines.firstOrNull { it.startsWith("a=mid:") }?.removePrefix("a=mid:") ?: "0"
        val candidate = CandidatePayload("candidate:1 1 udp 2122260223 127.0.0.1 ${peer.mediaPort} typ host", mid, 0)
        send(peer, SignalMessage(type = "candidate", payload = json.encodeToString(CandidatePayload.serializer(), candidate)))
    }

    private fun send(peer: Peer, message: SignalMessage) {
        peer.ws?.send(json.encodeToString(SignalMessage.serializer(), message))
    }

    private fun room(groupId: String) = peers.filter { it.groupId == groupId }

    private fun others(peer: Peer) = room(peer.groupId).filter { it !== peer }

    private fun onlineNames(groupId: String) = room(groupId).map { it.userId }.distinct().map { nameIn(groupId, it) }

    private fun nameOf(peer: Peer) = nameIn(peer.groupId, peer.userId)

    /** A user's name in a room is the display name in that group. */
    private fun nameIn(groupId: String, userId: String) =
        groups[groupId]?.members?.get(userId) ?: users[userId]?.defaultName ?: "Fahrer"

    private fun floorStatus(groupId: String): FloorStatus {
        val holder = floors[groupId]?.holder ?: return FloorStatus(isOccupied = false)
        return FloorStatus(isOccupied = true, speakerId = holder.userId, speakerName = nameOf(holder))
    }

    // --- Sockets ---

    /** Records every accepted socket under its accept order, which MockWebServer reports as connectionIndex. */
    private inner class TrackingServerSocket : ServerSocket() {
        override fun accept(): Socket {
            val socket = super.accept()
            synchronized(lock) {
                rawSockets.values.removeIf { it.isClosed }
                rawSockets[accepted++] = socket
            }
            return socket
        }
    }

    private inner class TrackingServerSocketFactory : ServerSocketFactory() {
        override fun createServerSocket(): ServerSocket = TrackingServerSocket()

        override fun createServerSocket(port: Int): ServerSocket = bound(port, 50, null)

        override fun createServerSocket(port: Int, backlog: Int): ServerSocket = bound(port, backlog, null)

        override fun createServerSocket(port: Int, backlog: Int, address: InetAddress?): ServerSocket = bound(port, backlog, address)

        private fun bound(port: Int, backlog: Int, address: InetAddress?) =
            TrackingServerSocket().apply { bind(InetSocketAddress(address, port), backlog) }
    }

    private companion object {
        const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    }
}
