/*
 * Builds the rows of the settings screens on one shared row layout: switch, one-of-many choice,
 * text edit, plain tap and group title. The choice and edit rows each keep a private open flag and
 * show their AlertDialog in the same composition as the row. Nothing changes until the user picks
 * an entry or presses OK. The new value goes only to the caller's callback, so the caller must
 * store it and pass it back in as the shown value.
 */
package com.belvetec.ang.compose

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

// The rows of the settings screens. Each row is one semantics node holding its title and summary,
// and a disabled row is dimmed and takes no input.

private const val DISABLED_ALPHA = 0.38f

/**
 * The caller's modifier carries the click or toggle handling and its enabled flag; this layout
 * only dims the row.
 */
@Composable
private fun SettingsRow(
    title: String,
    summary: String?,
    enabled: Boolean,
    modifier: Modifier,
    painter: Painter? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    // An empty or null summary drops the supporting line, and a null painter drops the leading
    // icon, instead of drawing empty slots.
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = summary?.takeIf { it.isNotEmpty() }?.let { { Text(it) } },
        leadingContent = painter?.let { { Icon(it, contentDescription = null) } },
        trailingContent = trailing,
        modifier = modifier.alpha(if (enabled) 1f else DISABLED_ALPHA),
    )
}

/** A switch row; the whole row toggles. */
@Composable
fun SettingsSwitchItem(
    title: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    subtitle: String? = null,
    enabled: Boolean = true,
    painter: Painter? = null,
) {
    // toggleable on the whole row flips the value. The Switch has a null onCheckedChange, so it
    // only shows the state and never handles the same tap a second time.
    SettingsRow(
        title = title,
        summary = subtitle,
        enabled = enabled,
        painter = painter,
        modifier = Modifier.toggleable(value = checked, enabled = enabled, role = Role.Switch, onValueChange = onCheckedChange),
        trailing = { Switch(checked = checked, onCheckedChange = null, enabled = enabled) },
    )
}

/**
 * A one-of-many row: shows the entry of [selectedValue] and opens a choice dialog; picking an
 * entry hands its value (the same index in [entryValues]) to [onValueChange].
 */
@Composable
fun SettingsListItem(
    title: String,
    entries: List<String>,
    entryValues: List<String>,
    selectedValue: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean = true,
) {
    // The open flag is remembered per composition, so it starts false again if the row leaves
    // composition and returns.
    var open by remember { mutableStateOf(false) }
    // indexOf gives -1 when selectedValue is not in entryValues; then no radio is checked and the
    // summary shows the raw value. Example: entries [White, Global] with entryValues [white,
    // global] and selected "global" give index 1 and the summary "Global".
    val selectedIndex = entryValues.indexOf(selectedValue)
    SettingsRow(
        title = title,
        summary = entries.getOrNull(selectedIndex) ?: selectedValue,
        enabled = enabled,
        modifier = Modifier.clickable(enabled = enabled) { open = true },
    )
    // Returning here keeps the dialog out of the composition while it is closed.
    if (!open) return
    AlertDialog(
        onDismissRequest = { open = false },
        title = { Text(title) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                entries.forEachIndexed { index, entry ->
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier
                            .fillMaxWidth()
                            .selectable(selected = index == selectedIndex, role = Role.RadioButton) {
                                // The flag is cleared first, so the dialog closes whatever the
                                // callback does.
                                open = false
                                // getOrNull means that tapping an entry with no matching value
                                // (when entries is longer than entryValues) only closes the dialog
                                // and does not throw.
                                entryValues.getOrNull(index)?.let(onValueChange)
                            }
                            .padding(vertical = 8.dp),
                    ) {
                        // onClick is null because selectable on the Row handles the tap.
                        RadioButton(selected = index == selectedIndex, onClick = null)
                        Text(entry, modifier = Modifier.padding(start = 12.dp))
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { open = false }) { Text(stringResource(android.R.string.cancel)) }
        },
    )
}

/**
 * A text row: shows the value (masked for a password) and opens an edit dialog; OK hands the
 * text to [onValueChange], which may refuse it.
 */
@Composable
fun SettingsEditItem(
    title: String,
    value: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean = true,
    isNumberInput: Boolean = false,
    isPassword: Boolean = false,
    selectAll: Boolean = false,
) {
    var open by remember { mutableStateOf(false) }
    // A password summary shows one bullet per character, so only its length is visible.
    SettingsRow(
        title = title,
        summary = if (isPassword) "•".repeat(value.length) else value,
        enabled = enabled,
        modifier = Modifier.clickable(enabled = enabled) { open = true },
    )
    if (!open) return
    // This remember runs only while the dialog is open, so each opening starts from the current
    // value. Keying it on value also resets the draft if value changes while the dialog is open.
    // Example: with value "1080", selectAll selects 0..4 so typing replaces it; otherwise the
    // cursor sits at 4.
    var text by remember(value) {
        mutableStateOf(TextFieldValue(value, if (selectAll) TextRange(0, value.length) else TextRange(value.length)))
    }
    // Cancel, Back or a tap outside drops the draft. Only OK passes text.text on, and it does so
    // unchecked, so the callback must validate it.
    AlertDialog(
        onDismissRequest = { open = false },
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = if (isNumberInput) KeyboardType.Number else KeyboardType.Text),
                visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
            )
        },
        confirmButton = {
            TextButton(onClick = {
                open = false
                onValueChange(text.text)
            }) { Text(stringResource(android.R.string.ok)) }
        },
        dismissButton = {
            TextButton(onClick = { open = false }) { Text(stringResource(android.R.string.cancel)) }
        },
    )
}

/** A row that only reacts to a tap. */
@Composable
fun SettingsMenuItem(
    title: String,
    onClick: () -> Unit,
    summary: String? = null,
    painter: Painter? = null,
) {
    // Always enabled, so the row is never dimmed.
    SettingsRow(title = title, summary = summary, enabled = true, painter = painter, modifier = Modifier.clickable(onClick = onClick))
}

/** The title above a group of rows. */
@Composable
fun PreferenceGroupHeader(title: String) {
    // The primary color and the extra top padding set a group apart from the rows above it.
    Text(
        text = title,
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 20.dp, bottom = 4.dp),
    )
}
