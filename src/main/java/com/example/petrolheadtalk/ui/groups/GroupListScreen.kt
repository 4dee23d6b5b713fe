/*
 * Shows the signed-in user's driver groups and lets them create, join, share, manage, delete,
 * leave and rename their own entry in each group. The group list, the loading flag and the error
 * text live in remembered state, and loadGroups fills them from ApiClient. Each button only sets a
 * flag or stores the chosen group, and the matching dialog or sheet is drawn after the Scaffold
 * while that state is set. On confirm, a dialog launches a coroutine in the screen's scope to call
 * ApiClient. It then clears its own state, usually posts a title and message pair to the shared
 * alert, and calls loadGroups again so the list reflects the server.
 */
package com.example.petrolheadtalk.ui.groups

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.petrolheadtalk.data.api.ApiClient
import com.example.petrolheadtalk.data.api.SessionManager
import com.example.petrolheadtalk.data.models.Group
import com.example.petrolheadtalk.ui.groups.components.CreateGroupDialog
import com.example.petrolheadtalk.ui.groups.components.DeleteGroupDialog
import com.example.petrolheadtalk.ui.groups.components.EditDisplayNameDialog
import com.example.petrolheadtalk.ui.groups.components.GroupAlertDialog
import com.example.petrolheadtalk.ui.groups.components.GroupInviteBottomSheet
import com.example.petrolheadtalk.ui.groups.components.GroupMembersBottomSheet
import com.example.petrolheadtalk.ui.groups.components.JoinGroupDialog
import com.example.petrolheadtalk.ui.groups.components.LeaveGroupDialog

import kotlinx.coroutines.launch

/**
 * Tapping a card calls onGroupSelected, and the gear calls onOpenSettings. A non-blank
 * initialInviteCode opens the join dialog with that code filled in, and onInviteCodeConsumed is
 * then called once for that value.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupListScreen(
    apiClient: ApiClient,
    sessionManager: SessionManager,
    onGroupSelected: (Group) -> Unit,
    onOpenSettings: () -> Unit,
    initialInviteCode: String? = null,
    onInviteCodeConsumed: () -> Unit = {}
) {
    // Starts empty. loadGroups replaces it wholesale, and the invite sheet patches single entries
    // by id.
    var groups by remember { mutableStateOf<List<Group>>(emptyList()) }
    // Starts true so the first frame shows the spinner instead of the "no groups" text before
    // listGroups has answered.
    var isLoading by remember { mutableStateOf(true) }
    // Null hides the red banner. A failed load sets it and the next successful load clears it,
    // while a failed load leaves groups as they were.
    var errorMsg by remember { mutableStateOf<String?>(null) }
    
    // Read from the session once at first composition. It drives the tier badge, the
    // delete-versus-leave choice and the name fallback.
    var currentUser by remember { mutableStateOf(sessionManager.getUser()) }
    // Recomputed on every recomposition. It falls back to "Fahrer" when there is no user or the
    // user has no defaultName.
    val defaultName = currentUser?.defaultName ?: "Fahrer"
    
    var showCreateDialog by remember { mutableStateOf(false) }
    // True while createGroup runs, and passed to the dialog as isSubmitting.
    var isSubmittingCreate by remember { mutableStateOf(false) }
    
    var showJoinDialog by remember { mutableStateOf(false) }
    var isSubmittingJoin by remember { mutableStateOf(false) }
    // Code that the join dialog opens with. It is filled from initialInviteCode, emptied by the
    // Code button and emptied again after a successful join.
    var joinInviteCode by remember { mutableStateOf("") }
    // Each nullable group below works as an open flag for one dialog or sheet: non-null means it
    // is shown for that group, and setting it to null closes it.
    var groupToInvite by remember { mutableStateOf<Group?>(null) }
    var groupToManageMembers by remember { mutableStateOf<Group?>(null) }
    var groupToDelete by remember { mutableStateOf<Group?>(null) }
    var isDeletingGroup by remember { mutableStateOf(false) }
    var groupToLeave by remember { mutableStateOf<Group?>(null) }
    var isLeavingGroup by remember { mutableStateOf(false) }
    var groupToEditName by remember { mutableStateOf<Group?>(null) }
    var isUpdatingDisplayName by remember { mutableStateOf(false) }
    // First is the alert title, second the message. Non-null shows GroupAlertDialog until it is
    // dismissed.
    var alertDialogInfo by remember { mutableStateOf<Pair<String, String>?>(null) }
    
    // Scope tied to this composition, so request coroutines launched from dialogs are cancelled
    // when the screen leaves composition.
    val scope = rememberCoroutineScope()

    // Local helper shared by the first load, every successful action and the members sheet. It
    // raises isLoading at once and updates state from whichever branch the listGroups result
    // takes. Each call launches its own coroutine, so overlapping calls each write when they
    // finish.
    fun loadGroups() {
        isLoading = true
        scope.launch {
            // A response whose groups is null is treated as an empty list, which shows the
            // empty-state text.
            apiClient.listGroups()
                .onSuccess { response ->
                    groups = response.groups ?: emptyList()
                    // Clearing the error here removes a banner left over from an earlier failed
                    // load.
                    errorMsg = null
                    isLoading = false
                }
                .onFailure { ex ->
                    errorMsg = ex.message
                    // Groups are not cleared on failure, so a previous list stays visible under
                    // the banner. After a failed first load the empty-state text shows instead.
                    isLoading = false
                }
        }
    }
    
    // Open the join dialog when an invite code is passed in
    LaunchedEffect(initialInviteCode) {
        // Null, empty or whitespace-only codes do nothing. The effect is keyed on
        // initialInviteCode, so it runs again only when a different code arrives.
        if (!initialInviteCode.isNullOrBlank()) {
            joinInviteCode = initialInviteCode
            showJoinDialog = true
            // Called as soon as the dialog is opened, not after the join succeeds. The code
            // already lives in joinInviteCode by then.
            onInviteCodeConsumed()
        }
    }
    
    // Keyed on Unit, so it runs once per entry into composition. It refreshes the user from the
    // session before fetching the groups.
    LaunchedEffect(Unit) {
        currentUser = sessionManager.getUser()
        loadGroups()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column(horizontalAlignment = Alignment.Start) {
                        Text("Meine Fahrergruppen", fontWeight = FontWeight.Bold)
                        Spacer(modifier = Modifier.height(4.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Shows defaultName, so a user without a name reads "Fahrer: Fahrer".
                            Text(
                                "Fahrer: $defaultName", 
                                color = Color.LightGray, 
                                fontSize = 12.sp,
                                lineHeight = 12.sp
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            
                            // Case-insensitive match. "Pro" or "PRO" gives the orange PRO badge,
                            // while any other tier, a null tier or a null user gives the white
                            // FREE badge.
                            val isPro = currentUser?.tier?.equals("pro", ignoreCase = true) == true
                            val tierColor = if (isPro) Color(0xFFFF9500) else Color.White
                            
                            // Badge fill is the tier colour at 15% alpha and the border the same
                            // colour at 50%, so orange or white stay readable on the dark bar.
                            Surface(
                                shape = RoundedCornerShape(3.dp),
                                color = tierColor.copy(alpha = 0.15f),
                                border = BorderStroke(0.75.dp, tierColor.copy(alpha = 0.5f))
                            ) {
                                Text(
                                    text = if (isPro) "PRO" else "FREE",
                                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                                    color = tierColor,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.Bold,
                                    lineHeight = 11.sp
                                )
                            }
                        }
                    }
                },
                actions = {
                    IconButton(onClick = onOpenSettings) {
                        Icon(Icons.Default.Settings, contentDescription = "Einstellungen")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF1E1E1E),
                    titleContentColor = Color.White,
                    actionIconContentColor = Color.White
                )
            )
        },
        containerColor = Color(0xFF121212)
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Action buttons row
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Only opens the create dialog. The request is sent from the dialog's onConfirm.
                Button(
                    onClick = { showCreateDialog = true },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.primary,
                        contentColor = MaterialTheme.colorScheme.onPrimary
                    )
                ) {
                    Icon(Icons.Default.Add, contentDescription = null)
                    Spacer(modifier = Modifier.width(6.dp))
                    Text("Erstellen")
                }
                
                // Empties joinInviteCode before opening, so a code from an earlier deep link or
                // failed join is not prefilled when the user opens the dialog by hand.
                OutlinedButton(
                    onClick = { 
                        joinInviteCode = ""
                        showJoinDialog = true 
                    },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = MaterialTheme.colorScheme.onSurface
                    ),
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
                ) {
                    Icon(Icons.Default.Share, contentDescription = null)
                    Spacer(modifier = Modifier.width(6.dp))
                    Text("Code")
                }
            }
            
            Spacer(modifier = Modifier.height(16.dp))
            
            // Error state
            if (errorMsg != null) {
                // Drawn above whichever data state follows, so the banner and the old list or the
                // empty text can show together.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 12.dp),
                    shape = RoundedCornerShape(8.dp),
                    color = Color(0xFFFF5252).copy(alpha = 0.15f),
                    border = BorderStroke(1.dp, Color(0xFFFF5252).copy(alpha = 0.5f))
                ) {
                    Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.Warning, contentDescription = null, modifier = Modifier.size(20.dp), tint = Color(0xFFFF5252))
                        Spacer(modifier = Modifier.width(8.dp))
                        // The fallback is needed because errorMsg is a delegated property, which
                        // Kotlin cannot smart-cast to non-null even inside the null check.
                        Text(errorMsg ?: "", color = Color(0xFFFFCDD2), fontSize = 13.sp)
                    }
                }
            }
            
            // Data states
            if (isLoading) {
                // Takes all the space left below the buttons, so nothing else is drawn while
                // loading.
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
                }
            } else if (groups.isEmpty()) {
                // Reached only when not loading and the list is empty. This includes a failed
                // first load, where it sits under the error banner.
                Box(modifier = Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
                    Text(
                        text = "Du bist noch in keiner Gruppe.\nErstelle eine neue Gruppe oder trete mit einem Code bei!",
                        color = Color.Gray,
                        fontSize = 16.sp
                    )
                }
            } else {
                LazyColumn(
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // No key is given, so items are tracked by position. The whole card calls
                    // onGroupSelected, while the icon buttons inside handle their own taps.
                    items(groups) { group ->
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onGroupSelected(group) },
                            shape = RoundedCornerShape(12.dp),
                            color = Color(0xFF1E1F22),
                            border = BorderStroke(1.dp, Color(0xFF2D2E32))
                        ) {
                            Column(modifier = Modifier.padding(16.dp)) {
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text(
                                        text = group.name,
                                        color = Color.White,
                                        fontSize = 16.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                    // Trailing controls. Share opens the invite sheet, Person
                                    // opens the members sheet, then comes delete or leave, then a
                                    // chevron.
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        IconButton(
                                            onClick = { groupToInvite = group },
                                            modifier = Modifier.size(28.dp)
                                        ) {
                                            Icon(
                                                imageVector = Icons.Default.Share,
                                                contentDescription = "Einladung versenden",
                                                modifier = Modifier.size(16.dp),
                                                tint = Color.LightGray
                                            )
                                        }

                                        IconButton(
                                            onClick = { groupToManageMembers = group },
                                            modifier = Modifier.size(28.dp)
                                        ) {
                                            Icon(
                                                imageVector = Icons.Default.Person,
                                                contentDescription = "Mitglieder anzeigen",
                                                modifier = Modifier.size(18.dp),
                                                tint = Color.LightGray
                                            )
                                        }

                                        // Only the group's creator gets the delete button.
                                        // Everyone else gets leave, so the two dialogs are never
                                        // offered for the same card.
                                        if (group.creatorId == currentUser?.id) {
                                            IconButton(
                                                onClick = { groupToDelete = group },
                                                modifier = Modifier.size(28.dp)
                                            ) {
                                                Icon(
                                                    imageVector = Icons.Default.Delete,
                                                    contentDescription = "Gruppe löschen",
                                                    modifier = Modifier.size(18.dp),
                                                    tint = Color.LightGray
                                                )
                                            }
                                        } else {
                                            IconButton(
                                                onClick = { groupToLeave = group },
                                                modifier = Modifier.size(28.dp)
                                            ) {
                                                Icon(
                                                    imageVector = Icons.Default.ExitToApp,
                                                    contentDescription = "Gruppe verlassen",
                                                    modifier = Modifier.size(18.dp),
                                                    tint = Color.LightGray
                                                )
                                            }
                                        }

                                        // The chevron has no click handler of its own, so tapping
                                        // it hits the card's clickable and opens the chat.
                                        Icon(
                                            imageVector = Icons.Default.KeyboardArrowRight,
                                            contentDescription = "Zum Chat",
                                            tint = Color.LightGray
                                        )
                                    }
                                }
                                
                                Spacer(modifier = Modifier.height(4.dp))
                                
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Box(
                                        modifier = Modifier
                                            .background(Color(0xFF2D2E32), RoundedCornerShape(4.dp))
                                            .padding(horizontal = 6.dp, vertical = 2.dp)
                                    ) {
                                        // Fallback order is the group's displayName, then the
                                        // user's defaultName, then "Fahrer". Only null falls
                                        // through here, so a blank displayName prints as "Eigener
                                        // Name: " with nothing after it.
                                        Text(
                                            text = "Eigener Name: ${group.displayName ?: (currentUser?.defaultName ?: "Fahrer")}",
                                            color = Color(0xFF22C55E),
                                            fontSize = 11.sp,
                                            fontWeight = FontWeight.Medium
                                        )
                                    }

                                    Spacer(modifier = Modifier.width(4.dp))

                                    // Stores the group to open EditDisplayNameDialog. The new name
                                    // is sent only from that dialog's onConfirm.
                                    IconButton(
                                        onClick = { groupToEditName = group },
                                        modifier = Modifier.size(24.dp)
                                    ) {
                                        Icon(
                                            imageVector = Icons.Default.Edit,
                                            contentDescription = "Anzeigenamen bearbeiten",
                                            modifier = Modifier.size(14.dp),
                                            tint = Color.LightGray
                                        )
                                    }
                                }

                                Spacer(modifier = Modifier.height(6.dp))

                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween
                                ) {
                                    // Shows the raw group id. The "Erstellt" text beside it is a
                                    // fixed label with no value from the group.
                                    Text(
                                        text = "ID: ${group.id}",
                                        color = Color.LightGray,
                                        fontSize = 11.sp
                                    )
                                    Text(
                                        text = "Erstellt",
                                        color = Color.Gray,
                                        fontSize = 11.sp
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
    // Dialogs and sheets are declared after the Scaffold so they overlay the whole screen. Each
    // one appears only while its state is set.
    if (showCreateDialog) {
        // The dialog closes on both outcomes. Success reloads the list without an alert, while
        // failure shows the error alert and does not reload.
        CreateGroupDialog(
            defaultDisplayName = defaultName,
            isSubmitting = isSubmittingCreate,
            onDismiss = { showCreateDialog = false },
            onConfirm = { groupName, displayName ->
                isSubmittingCreate = true
                scope.launch {
                    apiClient.createGroup(groupName, displayName)
                        .onSuccess {
                            isSubmittingCreate = false
                            showCreateDialog = false
                            loadGroups()
                        }
                        .onFailure { ex ->
                            isSubmittingCreate = false
                            showCreateDialog = false
                            // The server message is preferred, and the German fallback is used
                            // only when the exception has no message.
                            alertDialogInfo = "Fehler" to (ex.message ?: "Gruppe konnte nicht erstellt werden")
                        }
                }
            }
        )
    }
    
    if (showJoinDialog) {
        // Opens with joinInviteCode, so a deep-link code shows up already filled in. Success
        // clears the code and reloads, while failure closes the dialog and shows an alert.
        JoinGroupDialog(
            defaultDisplayName = defaultName,
            initialInviteCode = joinInviteCode,
            isSubmitting = isSubmittingJoin,
            onDismiss = { showJoinDialog = false },
            onConfirm = { code, displayName ->
                isSubmittingJoin = true
                scope.launch {
                    apiClient.joinGroup(code, displayName)
                        .onSuccess {
                            isSubmittingJoin = false
                            showJoinDialog = false
                            // Emptied only on success. After a failure the code stays stored, but
                            // the Code button clears it again before reopening.
                            joinInviteCode = ""
                            loadGroups()
                        }
                        .onFailure { ex ->
                            isSubmittingJoin = false
                            showJoinDialog = false
                            alertDialogInfo = "Fehler" to (ex.message ?: "Beitritt fehlgeschlagen")
                        }
                }
            }
        )
    }
    if (groupToDelete != null) {
        // Copied into a local val so the onConfirm lambda and its coroutine keep this group even
        // after groupToDelete is set back to null.
        val group = groupToDelete!!
        DeleteGroupDialog(
            group = group,
            isDeleting = isDeletingGroup,
            onDismiss = { groupToDelete = null },
            onConfirm = {
                isDeletingGroup = true
                scope.launch {
                    // Uses the captured group's id, not groupToDelete, which may already be null
                    // by the time this runs.
                    apiClient.deleteGroup(group.id)
                        .onSuccess {
                            isDeletingGroup = false
                            groupToDelete = null
                            // On success both the alert and loadGroups are triggered. The alert
                            // shows while the list reloads beneath it.
                            alertDialogInfo = "Löschungs-Erfolg" to "Gruppe erfolgreich gelöscht."
                            loadGroups()
                        }
                        .onFailure { ex ->
                            isDeletingGroup = false
                            groupToDelete = null
                            alertDialogInfo = "Fehler" to (ex.message ?: "Fehler beim Löschen der Gruppe.")
                        }
                }
            }
        )
    }

    if (groupToLeave != null) {
        // Same capture as for delete, so the leave request still has the group after groupToLeave
        // is cleared.
        val group = groupToLeave!!
        LeaveGroupDialog(
            group = group,
            isLeaving = isLeavingGroup,
            onDismiss = { groupToLeave = null },
            onConfirm = {
                isLeavingGroup = true
                scope.launch {
                    // Result handling mirrors delete: the dialog always closes, a success alert
                    // comes with a reload, and a failure alert leaves the list as it was.
                    apiClient.leaveGroup(group.id)
                        .onSuccess {
                            isLeavingGroup = false
                            groupToLeave = null
                            alertDialogInfo = "Erfolg" to "Du hast die Gruppe verlassen."
                            loadGroups()
                        }
                        .onFailure { ex ->
                            isLeavingGroup = false
                            groupToLeave = null
                            alertDialogInfo = "Fehler" to (ex.message ?: "Fehler beim Verlassen der Gruppe.")
                        }
                }
            }
        )
    }

    if (groupToEditName != null) {
        // Captured so the update request and its coroutine keep the group after groupToEditName is
        // cleared.
        val group = groupToEditName!!
        // Unlike the card label, blank names count as missing here. A displayName of "  " opens
        // the dialog with defaultName, and a null displayName also gives defaultName.
        val currentName = group.displayName?.takeIf { it.isNotBlank() } ?: defaultName
        EditDisplayNameDialog(
            group = group,
            initialDisplayName = currentName,
            isUpdating = isUpdatingDisplayName,
            onDismiss = { groupToEditName = null },
            onConfirm = { newName ->
                isUpdatingDisplayName = true
                scope.launch {
                    // Success closes the dialog, confirms with an alert and reloads, so the card
                    // shows the name stored on the server.
                    apiClient.updateGroupDisplayName(group.id, newName)
                        .onSuccess {
                            isUpdatingDisplayName = false
                            groupToEditName = null
                            alertDialogInfo = "Erfolg" to "Anzeigename erfolgreich aktualisiert."
                            loadGroups()
                        }
                        .onFailure { ex ->
                            isUpdatingDisplayName = false
                            groupToEditName = null
                            alertDialogInfo = "Fehler" to (ex.message ?: "Fehler beim Speichern des Namens.")
                        }
                }
            }
        )
    }

    if (alertDialogInfo != null) {
        // Copied and destructured so the title and message stay fixed while the dialog is
        // composed, even though alertDialogInfo is a delegated var.
        val (title, message) = alertDialogInfo!!
        GroupAlertDialog(
            title = title,
            message = message,
            onDismiss = { alertDialogInfo = null }
        )
    }

    if (groupToInvite != null) {
        // The sheet can return a changed group. That entry is swapped into the list by id and
        // groupToInvite is pointed at it, so the open sheet and the card both update without
        // calling loadGroups.
        GroupInviteBottomSheet(
            group = groupToInvite!!,
            apiClient = apiClient,
            onDismiss = { groupToInvite = null },
            onGroupUpdated = { updatedGroup ->
                groups = groups.map { if (it.id == updatedGroup.id) updatedGroup else it }
                groupToInvite = updatedGroup
            }
        )
    }

    if (groupToManageMembers != null) {
        val group = groupToManageMembers!!
        // currentUserId is an empty string when no user is stored. A member change reloads the
        // whole list, but the open sheet keeps the group object it was opened with.
        GroupMembersBottomSheet(
            group = group,
            apiClient = apiClient,
            currentUserId = currentUser?.id ?: "",
            onDismiss = { groupToManageMembers = null },
            onMembersChanged = {
                loadGroups()
            }
        )
    }
}
