/*
 * Builds the online member card from two inputs: the set of member names and the PTT state. The
 * state is used twice. A cast pulls out the speaker's name, but only while the state is Receiving.
 * The same state also goes to MemberSpeakerComparator to order the list. Each row then compares
 * its own name with that speaker name to mark who is talking.
 */
package com.example.petrolheadtalk.ui.drive.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.petrolheadtalk.service.PttState

/**
 * Card listing the online members, the current speaker first. The list is capped in height, so a
 * big group scrolls inside the card instead of pushing the PTT button off screen.
 */
@Composable
fun DrivingMemberListCard(onlineMembers: Set<String>, pttState: PttState) {
    // In any state other than Receiving the cast yields null, so no name matches and no row is
    // marked as speaking.
    val speakerName = (pttState as? PttState.Receiving)?.speakerName
    val members = onlineMembers.sortedWith(MemberSpeakerComparator(pttState))

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF1C1C1E))
    ) {
        Column(modifier = Modifier.padding(vertical = 10.dp)) {
            // The count is taken from the set, so it matches the number of rows listed below.
            Text(
                text = "Online (${onlineMembers.size})",
                modifier = Modifier.padding(horizontal = 14.dp),
                color = Color.Gray,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )
            // An empty set shows a placeholder line instead of an empty scrolling list.
            if (members.isEmpty()) {
                Text(
                    text = "Noch niemand online",
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                    color = Color.Gray,
                    fontSize = 13.sp
                )
            } else {
                // Names are unique within the set, so they serve as stable item keys.
                LazyColumn(modifier = Modifier.heightIn(max = 220.dp)) {
                    // For example, with members {A, B} while the state is Receiving with
                    // speakerName B, only B's row gets isSpeaking true.
                    items(members, key = { it }) { name ->
                        MemberRowContent(isSpeaking = speakerName == name, name = name)
                    }
                }
            }
        }
    }
}
