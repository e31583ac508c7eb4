package com.belvetec.ang.ui.compose

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belvetec.ang.compose.ScrollbarConfig
import com.belvetec.ang.compose.verticalScrollbar as scrollbar

// The settings rows under the names the collapsible settings screen imports; they hand on to the
// rows in com.belvetec.ang.compose.

@Composable
fun AppTopBar(title: String, onBackClick: () -> Unit, isLoading: Boolean = false) =
    com.belvetec.ang.compose.AppTopBar(title = title, onBackClick = onBackClick, isLoading = isLoading)

@Composable
fun SettingsSwitchItem(
    title: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    summary: String? = null,
    enabled: Boolean = true,
) = com.belvetec.ang.compose.SettingsSwitchItem(
    title = title, checked = checked, onCheckedChange = onCheckedChange, subtitle = summary, enabled = enabled,
)

@Composable
fun SettingsListItem(
    title: String,
    entries: List<String>,
    values: List<String>,
    currentValue: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean = true,
) = com.belvetec.ang.compose.SettingsListItem(
    title = title, entries = entries, entryValues = values, selectedValue = currentValue,
    onValueChange = onValueChange, enabled = enabled,
)

@Composable
fun SettingsEditItem(
    title: String,
    value: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean = true,
    selectAll: Boolean = false,
    isPassword: Boolean = false,
) = com.belvetec.ang.compose.SettingsEditItem(
    title = title, value = value, onValueChange = onValueChange, enabled = enabled,
    selectAll = selectAll, isPassword = isPassword,
)

@Composable
fun SettingsMenuItem(title: String, onClick: () -> Unit, summary: String? = null) =
    com.belvetec.ang.compose.SettingsMenuItem(title = title, onClick = onClick, summary = summary)

@Composable
fun Modifier.verticalScrollbar(state: ScrollState, config: ScrollbarConfig = ScrollbarConfig()): Modifier =
    scrollbar(state, config)

/** A group title that opens and closes its group: [onToggle] gets the new expanded state. */
@Composable
fun CollapsiblePreferenceGroupHeader(title: String, expanded: Boolean, onToggle: (Boolean) -> Unit) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onToggle(!expanded) }
            .padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 8.dp),
    ) {
        Text(
            text = title,
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.primary,
            modifier = Modifier.weight(1f),
        )
        Icon(
            imageVector = if (expanded) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary,
        )
    }
}

/** Room for the system navigation bar at the end of a scrolling column. */
@Composable
fun NavigationBarsSpacer() {
    Spacer(Modifier.windowInsetsBottomHeight(WindowInsets.navigationBars))
}
