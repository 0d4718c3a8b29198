/*
 * Renders a two-step staff login dialog whose state is held entirely by the caller: the member
 * list, the chosen member, the typed PIN, the error text and the loading and validating flags all
 * arrive as parameters, and each tap is reported back through a callback. StaffPinDialog shows
 * MemberList while selectedPinMember is null and PinEntry otherwise, so picking a member and
 * pressing Back both go through onSelectMember. PinEntry draws one dot per PIN_LENGTH slot, a
 * keypad built from PinKey buttons and a Login button, and locks every key while isValidatingPin
 * is true. Limiting, editing and checking the PIN are left to the callbacks.
 */
package com.obsalix.kitchen.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.obsalix.kitchen.model.Member

/**
 * Controls only how many progress dots are drawn. The keypad does not stop at this count, so a
 * five-character enteredPin simply shows all four dots filled.
 */
private const val PIN_LENGTH = 4

/**
 * Staff login: first a member is picked from the list, then their PIN is typed on the pad. The
 * caller submits the PIN by itself once the fourth digit arrives; "Login" submits it earlier.
 */
@Composable
fun StaffPinDialog(
    members: List<Member>,
    isLoadingMembers: Boolean,
    selectedPinMember: Member?,
    enteredPin: String,
    pinError: String?,
    isValidatingPin: Boolean,
    onSelectMember: (Member?) -> Unit,
    onAppendDigit: (String) -> Unit,
    onDeleteDigit: () -> Unit,
    onClearPin: () -> Unit,
    onSubmitPin: () -> Unit,
    onDismiss: () -> Unit
) {
    // A back press or a tap outside calls onDismiss, the same callback as the Close icon. Whether
    // the chosen member and the typed PIN are reset is up to the caller.
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 6.dp
        ) {
            Column(
                modifier = Modifier.padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The Back arrow appears only in the PIN step. Passing null to onSelectMember
                    // is what returns the dialog to the member list.
                    if (selectedPinMember != null) {
                        IconButton(onClick = { onSelectMember(null) }) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                        }
                    }
                    // The weight gives the title all the free width, so the Close icon stays at
                    // the right edge whether or not the Back arrow is present.
                    Text(
                        text = "Staff Login",
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f)
                    )
                    IconButton(onClick = onDismiss) {
                        Icon(Icons.Default.Close, contentDescription = "Cancel")
                    }
                }
                Spacer(Modifier.height(12.dp))

                // This null check is the only switch between the two steps. The dialog keeps no
                // step state of its own.
                if (selectedPinMember == null) {
                    MemberList(
                        members = members,
                        isLoadingMembers = isLoadingMembers,
                        onSelectMember = onSelectMember
                    )
                } else {
                    PinEntry(
                        member = selectedPinMember,
                        enteredPin = enteredPin,
                        pinError = pinError,
                        isValidatingPin = isValidatingPin,
                        onAppendDigit = onAppendDigit,
                        onDeleteDigit = onDeleteDigit,
                        onClearPin = onClearPin,
                        onSubmitPin = onSubmitPin
                    )
                }
            }
        }
    }
}

/**
 * Loading takes priority over the list. While isLoadingMembers is true the spinner shows even if
 * members already has entries. The "No staff members found" text appears only once loading has
 * ended with an empty list.
 */
@Composable
private fun MemberList(
    members: List<Member>,
    isLoadingMembers: Boolean,
    onSelectMember: (Member?) -> Unit
) {
    val cs = MaterialTheme.colorScheme
    when {
        isLoadingMembers -> CircularProgressIndicator(modifier = Modifier.padding(24.dp))
        members.isEmpty() -> Text(
            text = "No staff members found",
            color = cs.onSurfaceVariant,
            modifier = Modifier.padding(24.dp)
        )
        else -> LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 400.dp)) {
            // The list above is capped at 400 dp, so a long roster scrolls inside the dialog. Each
            // row is clickable across its full width and hands its member to onSelectMember.
            items(members) { member ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onSelectMember(member) }
                        .padding(horizontal = 8.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The circular avatar shows member.initial in onPrimary on a primary fill, so
                    // the text keeps contrast with its background.
                    Box(
                        modifier = Modifier
                            .size(40.dp)
                            .background(cs.primary, CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = member.initial,
                            color = cs.onPrimary,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Text(
                            text = member.fullName,
                            style = MaterialTheme.typography.bodyLarge,
                            fontWeight = FontWeight.SemiBold
                        )
                        Text(
                            text = member.displayRole,
                            style = MaterialTheme.typography.bodySmall,
                            color = cs.onSurfaceVariant
                        )
                    }
                }
            }
        }
    }
}

/**
 * Emits straight into the caller's Column and has no container of its own, so its children are
 * centered by that Column's CenterHorizontally alignment.
 */
@Composable
private fun PinEntry(
    member: Member,
    enteredPin: String,
    pinError: String?,
    isValidatingPin: Boolean,
    onAppendDigit: (String) -> Unit,
    onDeleteDigit: () -> Unit,
    onClearPin: () -> Unit,
    onSubmitPin: () -> Unit
) {
    val cs = MaterialTheme.colorScheme

    Text(
        text = member.fullName,
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.SemiBold
    )
    Spacer(Modifier.height(12.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // A dot is filled when its index is below the PIN length. For example, with enteredPin
        // "12", dots 0 and 1 are primary and dots 2 and 3 are surfaceVariant.
        repeat(PIN_LENGTH) { i ->
            Box(
                modifier = Modifier
                    .size(16.dp)
                    .background(
                        if (i < enteredPin.length) cs.primary else cs.surfaceVariant,
                        CircleShape
                    )
            )
        }
    }
    // The error and the validation spinner are independent. If both are set, the error text shows
    // above the spinner.
    if (pinError != null) {
        Spacer(Modifier.height(8.dp))
        Text(
            text = pinError,
            color = cs.error,
            style = MaterialTheme.typography.bodySmall
        )
    }
    if (isValidatingPin) {
        Spacer(Modifier.height(8.dp))
        CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
    }
    Spacer(Modifier.height(16.dp))

    // A single flag gates all twelve keypad keys and the Login button. This keeps the PIN from
    // changing or being resubmitted while a validation is running.
    val enabled = !isValidatingPin
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The digits are laid out in phone-keypad order. Each key passes its own digit to
        // onAppendDigit as a one-character string.
        listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9")).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { digit ->
                    PinKey(enabled = enabled, onClick = { onAppendDigit(digit) }) {
                        Text(digit, style = MaterialTheme.typography.titleLarge)
                    }
                }
            }
        }
        // The bottom row places 0 between Clear, which goes to onClearPin, and Backspace, which
        // goes to onDeleteDigit.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PinKey(enabled = enabled, onClick = onClearPin) {
                Text("Clear")
            }
            PinKey(enabled = enabled, onClick = { onAppendDigit("0") }) {
                Text("0", style = MaterialTheme.typography.titleLarge)
            }
            PinKey(enabled = enabled, onClick = onDeleteDigit) {
                Icon(Icons.AutoMirrored.Filled.Backspace, contentDescription = "Delete")
            }
        }
    }
    Spacer(Modifier.height(16.dp))
    // Login needs at least one digit and no running validation. For example, "7" with
    // isValidatingPin false enables it, while an empty PIN disables it.
    Button(
        onClick = onSubmitPin,
        enabled = enabled && enteredPin.isNotEmpty(),
        modifier = Modifier.fillMaxWidth()
    ) {
        Text("Login")
    }
}

/**
 * Every key has a fixed size of 80 by 56 dp with no content padding, so a digit, "Clear" and the
 * Backspace icon all fit and all keys stay the same size.
 */
@Composable
private fun PinKey(
    enabled: Boolean,
    onClick: () -> Unit,
    content: @Composable () -> Unit
) {
    FilledTonalButton(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.size(width = 80.dp, height = 56.dp),
        contentPadding = PaddingValues(0.dp)
    ) {
        content()
    }
}
