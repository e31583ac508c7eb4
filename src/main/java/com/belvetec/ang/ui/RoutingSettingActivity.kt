/*
 * Shows the routing rule list in Compose and hosts it in an activity. Rules come from the view
 * model's rulesets flow, and the domain strategy comes from a MutableStateFlow that the activity
 * creates from stored settings. Drag reorders call the view model's swap, switches call
 * toggleEnabled, and the top-bar menu and dialogs report choices through callbacks. The activity
 * connects those callbacks to settings storage, the clipboard and the view model. After each
 * change, the view model reloads so the list re-emits.
 */
package com.belvetec.ang.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScaffoldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belvetec.ang.R
import com.belvetec.ang.compose.AppDivider
import com.belvetec.ang.compose.AppTopBar
import com.belvetec.ang.compose.SelectListDialog
import com.belvetec.ang.compose.verticalScrollbar
import com.belvetec.ang.enums.RoutingType
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.ui.compose.NkVpnTheme
import com.belvetec.ang.util.Utils
import com.belvetec.ang.viewmodel.RoutingSettingsViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import sh.calvin.reorderable.ReorderableItem
import sh.calvin.reorderable.rememberReorderableLazyListState

/**
 * Routing rule settings screen showing all ruleset items with drag-to-reorder support.
 * Also hosts the domain strategy selector and predefined rulesets menu.
 *
 * @param viewModel ViewModel managing the rulesets list
 * @param domainStrategyState StateFlow holding the current domain strategy value
 * @param onBackClick Callback invoked when the back button is pressed
 * @param onAddRule Callback invoked when the add button is pressed
 * @param onEditRule Callback invoked with the position when a rule item is clicked to edit
 * @param onDomainStrategySelected Callback invoked with the chosen strategy on selection
 * @param onImportPredefined Callback invoked with the preset type index
 * @param onImportClipboard Callback invoked when clipboard import is selected
 * @param onImportQRcode Callback invoked when QR code import is selected
 * @param onExportClipboard Callback invoked when export to clipboard is selected
 */
@Composable
fun RoutingSettingScreen(
    viewModel: RoutingSettingsViewModel,
    domainStrategyState: MutableStateFlow<String>,
    onBackClick: () -> Unit,
    onAddRule: () -> Unit,
    onEditRule: (Int) -> Unit,
    onDomainStrategySelected: (String) -> Unit,
    onImportPredefined: (Int) -> Unit,
    onImportClipboard: () -> Unit,
    onImportQRcode: () -> Unit,
    onExportClipboard: () -> Unit
) {
    // Each emission recomposes the list. The index passed to onEditRule and toggleEnabled is the
    // position in this list, not the rule id.
    val rulesets by viewModel.rulesetsFlow.collectAsStateWithLifecycle()
    // The activity owns this flow, so a value written in onDomainStrategySelected shows up here
    // and in the dialog's selectedValue.
    val domainStrategy by domainStrategyState.collectAsState()
    // These flags use remember, not rememberSaveable, so an open menu or dialog is not restored
    // after the activity is recreated.
    var showMenu by remember { mutableStateOf(false) }
    var showDomainDialog by remember { mutableStateOf(false) }
    var showPresetDialog by remember { mutableStateOf(false) }

    // The chosen display string itself goes to onDomainStrategySelected and is stored, so these
    // resource entries must be the exact strategy values.
    val domainStrategies = stringArrayResource(R.array.routing_domain_strategy).toList()
    // The position chosen in this list becomes an index into RoutingType.entries in the activity,
    // so the two must be in the same order and this array must not be longer.
    val presetRulesets = stringArrayResource(R.array.preset_rulesets).toList()

    // One list state is shared by the LazyColumn, its scrollbar and the reorder state, so drag
    // positions and scrolling stay in step.
    val listState = rememberLazyListState()
    // The from and to values are LazyColumn item infos, whose indices count the header. Dragging
    // the first rule (list index 1) onto the second (index 2) calls swap(0, 1), which matches the
    // positions in rulesets.
    val reorderableState = rememberReorderableLazyListState(listState) { from, to ->
        // The first item is the domain strategy header, so offset indices by 1
        viewModel.swap(from.index - 1, to.index - 1)
    }

    // The top bar holds the add and menu actions, and the body is a single LazyColumn with the
    // header item followed by one item per rule.
    Scaffold(
        topBar = {
            AppTopBar(
                title = stringResource(R.string.routing_settings_title),
                onBackClick = onBackClick,
                actions = {
                    // Add rule button
                    IconButton(onClick = onAddRule) {
                        // This forwards straight to onAddRule. No dialog or state change happens
                        // here.
                        Icon(Icons.Filled.Add, stringResource(R.string.routing_settings_add_rule))
                    }
                    // More menu
                    Box {
                        // Only sets the flag. The DropdownMenu below reads it as expanded.
                        IconButton(onClick = { showMenu = true }) {
                            Icon(Icons.Filled.MoreVert, stringResource(R.string.title_more))
                        }
                        // Wrapping in a Box anchors the menu to the MoreVert button. Tapping
                        // outside clears showMenu through onDismissRequest.
                        DropdownMenu(
                            expanded = showMenu,
                            onDismissRequest = { showMenu = false },
                            containerColor = MaterialTheme.colorScheme.surface,
                        ) {
                            // Closes the menu before raising the preset dialog, so only one
                            // overlay is showing at a time.
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.routing_settings_import_predefined_rulesets)) },
                                onClick = {
                                    showMenu = false
                                    showPresetDialog = true
                                },
                            )
                            // Like the other menu items, it clears showMenu first and then calls
                            // its callback, so the menu closes even if the callback is slow.
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.routing_settings_import_rules_from_clipboard)) },
                                onClick = {
                                    showMenu = false
                                    onImportClipboard()
                                },
                            )
                            // The activity's handler for this entry is empty, so choosing it only
                            // closes the menu.
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.routing_settings_import_rules_from_qrcode)) },
                                onClick = {
                                    showMenu = false
                                    onImportQRcode()
                                },
                            )
                            // The export callback builds the JSON and writes it to the clipboard,
                            // and nothing on screen changes.
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.routing_settings_export_rules_to_clipboard)) },
                                onClick = {
                                    showMenu = false
                                    onExportClipboard()
                                },
                            )
                        }
                    }
                },
            )
        },
        contentWindowInsets = ScaffoldDefaults.contentWindowInsets,
    ) { paddings ->
        LazyColumn(
            state = listState,
            modifier = Modifier
                .fillMaxSize()
                .padding(paddings)
                .verticalScrollbar(listState),
        ) {
            // Domain strategy header
            item(key = "domain_strategy") {
                // The whole header is clickable and opens the strategy dialog. It has no
                // ReorderableItem, so it cannot be dragged.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { showDomainDialog = true }
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = stringResource(R.string.routing_settings_domain_strategy),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Spacer(Modifier.height(4.dp))
                    // Shows the raw stored value, for example AsIs when nothing has been saved
                    // yet.
                    Text(
                        text = domainStrategy,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // The header always ends with a divider, even when there are no rules.
                AppDivider(modifier = Modifier.padding(horizontal = 16.dp))
            }

            // Ruleset items
            itemsIndexed(
                items = rulesets,
                key = { _, item -> item.id },
            ) { index, item ->
                ReorderableItem(reorderableState, key = item.id) {
                    // The item.id key must match both the itemsIndexed key and the ReorderableItem
                    // key. Otherwise the reorder state cannot follow the dragged row. Clicking
                    // passes the current index, not the id.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onEditRule(index) },
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Icon reflecting the enabled state
                            if (item.enabled) {
                                // Both branches draw the same icon and differ only in tint and
                                // description. An enabled rule gets primaryContainer and the "turn
                                // off" label.
                                Icon(
                                    imageVector = Icons.Filled.FullscreenExit,
                                    contentDescription = stringResource(R.string.routing_settings_turn_off),
                                    tint = MaterialTheme.colorScheme.primaryContainer,
                                    modifier = Modifier
                                        .padding(end = 8.dp)
                                        .size(24.dp),
                                )
                            } else {
                                // A disabled rule gets the plain onSurface tint and the "turn on"
                                // label, which names the action a tap would take.
                                Icon(
                                    imageVector = Icons.Filled.FullscreenExit,
                                    contentDescription = stringResource(R.string.routing_settings_turn_on),
                                    tint = MaterialTheme.colorScheme.onSurface,
                                    modifier = Modifier
                                        .padding(end = 8.dp)
                                        .size(24.dp),
                                )
                            }

                            // Rule summary
                            Column(modifier = Modifier.weight(1f)) {
                                // Either ruleSet or routingRule may be null, and the label and
                                // description fall back in turn.
                                val ruleset = item.ruleSet
                                // The type in brackets shows only when ruleSet exists. Otherwise
                                // the label is empty.
                                val typeLabel = if (ruleset != null) {
                                    "[${ruleset.type}]"
                                } else {
                                    ""
                                }
                                val routingRule = item.routingRule
                                // Uses ruleSet's outboundTag when it is non-empty, otherwise
                                // ruleSet's domain, otherwise routingRule's domain. A ruleSet with
                                // an empty tag and domain "a.com\nb.com" shows "a.com,b.com".
                                val description = if (ruleset != null) {
                                    if (ruleset.outboundTag.isNullOrEmpty()) {
                                        // A null domain makes the description null, which the Text
                                        // below shows as an empty string.
                                        ruleset.domain?.replace("\n", ",")
                                    } else {
                                        ruleset.outboundTag
                                    }
                                } else if (routingRule != null) {
                                    // Only reached when ruleSet is null. Newlines are joined with
                                    // commas here in the same way.
                                    routingRule.domain?.replace("\n", ",")
                                } else {
                                    ""
                                }

                                Row {
                                    // Bold type label. When ruleSet is null it is empty but still
                                    // takes space before the spacer.
                                    Text(
                                        typeLabel,
                                        style = MaterialTheme.typography.titleSmall.copy(
                                            fontWeight = FontWeight.Bold,
                                        ),
                                        color = MaterialTheme.colorScheme.onSurface,
                                    )
                                    Spacer(Modifier.width(8.dp))
                                    // Limited to two lines with an ellipsis, so a long domain list
                                    // does not stretch the row.
                                    Text(
                                        description ?: "",
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.secondary,
                                        maxLines = 2,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                }
                            }

                            // Drag handle
                            IconButton(
                                modifier = Modifier.draggableHandle(),
                                onClick = {},
                            ) {
                                // The IconButton's onClick is empty. The draggableHandle modifier
                                // on it starts the drag, so only this icon starts a reorder and
                                // tapping the row still edits.
                                Icon(
                                    imageVector = Icons.Filled.DragHandle,
                                    contentDescription = stringResource(R.string.routing_settings_move_position),
                                    tint = MaterialTheme.colorScheme.secondary,
                                )
                            }

                            // Enable switch
                            Switch(
                                modifier = Modifier.scale(0.8f),
                                checked = item.enabled,
                                onCheckedChange = { viewModel.toggleEnabled(index) },
                            )
                        }

                        // Skips the divider after the last rule. With an empty list no item runs,
                        // so lastIndex being -1 never matters.
                        if (index != rulesets.lastIndex) {
                            AppDivider(Modifier.padding(top = 8.dp))
                        }
                    }
                }
            }
        }
    }

    // Domain strategy dialog
    if (showDomainDialog) {
        // showSelection marks the current value. Choosing an item forwards its name and then
        // closes the dialog, while dismissing leaves the strategy unchanged.
        SelectListDialog(
            title = stringResource(R.string.routing_settings_domain_strategy),
            items = domainStrategies,
            selectedValue = domainStrategy,
            onItemSelected = { _, name ->
                onDomainStrategySelected(name)
                showDomainDialog = false
            },
            onDismiss = { showDomainDialog = false },
            showSelection = true,
        )
    }

    // Predefined rulesets dialog
    if (showPresetDialog) {
        // Closes first, then passes the position of the chosen preset. The position, not its text,
        // picks the RoutingType.
        SelectListDialog(
            title = stringResource(R.string.routing_settings_import_predefined_rulesets),
            items = presetRulesets,
            onItemSelected = { index, _ ->
                showPresetDialog = false
                onImportPredefined(index)
            },
            onDismiss = { showPresetDialog = false },
        )
    }
}

/**
 * The same key is used to read the strategy in onCreate and to write it on selection, so both
 * always refer to one stored setting.
 */
private const val PREF_ROUTING_DOMAIN_STRATEGY = "pref_routing_domain_strategy"

/**
 * Hosts [RoutingSettingScreen]. Adding and editing a rule and QR import have no screen or camera
 * in this program, so those callbacks do nothing.
 */
class RoutingSettingActivity : ComponentActivity() {
    /**
     * Created with viewModels(), so the same view model instance is returned across configuration
     * changes within this activity.
     */
    private val viewModel: RoutingSettingsViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reads the stored strategy and falls back to AsIs when it is missing or decodes as null.
        // A fresh flow is built on each onCreate, so it always starts from storage.
        val domainStrategy = MutableStateFlow(MmkvManager.decodeSettingsString(PREF_ROUTING_DOMAIN_STRATEGY, "AsIs") ?: "AsIs")
        setContent {
            NkVpnTheme {
                // A strategy selection is stored before the flow is updated, so the screen shows a
                // value that has already been saved. A preset import rewrites the rulesets and
                // then calls reload so rulesetsFlow re-emits. Clipboard import passes the
                // clipboard text to importJson.
                RoutingSettingScreen(
                    viewModel = viewModel,
                    domainStrategyState = domainStrategy,
                    onBackClick = { finish() },
                    onAddRule = {},
                    onEditRule = {},
                    onDomainStrategySelected = {
                        MmkvManager.encodeSettings(PREF_ROUTING_DOMAIN_STRATEGY, it)
                        domainStrategy.value = it
                    },
                    onImportPredefined = {
                        SettingsManager.resetRoutingRulesetsFromPresets(this, RoutingType.entries[it])
                        viewModel.reload()
                    },
                    onImportClipboard = { viewModel.importJson(Utils.getClipboard(this)) },
                    onImportQRcode = {},
                    onExportClipboard = { Utils.setClipboard(this, viewModel.exportJson()) },
                )
            }
        }
    }
}
