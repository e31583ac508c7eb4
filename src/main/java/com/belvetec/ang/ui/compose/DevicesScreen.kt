/*
 * Renders the device-management screen: a top bar whose subtitle depends on the DevicesUiState, a
 * body that shows a spinner, an error message, an empty placeholder or a lazy list of device
 * cards, and a confirmation dialog for deletion. The caller supplies the state and
 * currentDeviceId. A card's delete tap only stores that device in the screen's local pendingDelete
 * state, and onDelete is called only from the dialog's confirm button. Each card formats its
 * last-seen or creation timestamp through formatDeviceDate and its traffic counters through
 * formatBytes. Every composable here reads its colors from LocalNkColors.
 */
package com.belvetec.ang.ui.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belvetec.ang.network.DeviceItem
import com.belvetec.ang.ui.viewmodel.DevicesUiState
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

// ─────────────────────────────────────────────────────────────────────────────
// Helpers
// ─────────────────────────────────────────────────────────────────────────────

/**
 * Parses an ISO-8601 date-time string ("2024-06-15T12:34:56.000Z" or "+03:00")
 * into a human-readable "dd.MM.yyyy" string.
 * Returns a fallback label for a null input and the original string on parse
 * failure rather than throwing.
 */
private fun formatDeviceDate(isoDate: String?): String {
    if (isoDate == null) return "Неизвестно"
    // OffsetDateTime takes "Z" or an offset such as "+03:00" and any number of fraction digits;
    // the moment is shown as the calendar day in the device's own zone.
    try {
        // The instant is shifted into the system zone before formatting, so a late-evening UTC
        // timestamp can show as the next calendar day on a phone set to a zone ahead of UTC.
        return OffsetDateTime.parse(isoDate).atZoneSameInstant(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
    } catch (_: Throwable) { }
    // When it doesn't parse, the raw input is shown as-is instead of failing, so an unexpected
    // server format still renders something.
    return isoDate
}

// ─────────────────────────────────────────────────────────────────────────────
// Root
// ─────────────────────────────────────────────────────────────────────────────

/**
 * My Devices screen.
 *
 * Lists registered devices with per-device delete capability and a
 * "this device" badge on the current installation.
 *
 * @param state          Loading / Success / Error UI state.
 * @param currentDeviceId  The stable device ID of this device; used to show "this device" badge.
 * @param onDelete       Called when the user confirms deletion for a [DeviceItem].
 * @param onBack         Pops back to the caller.
 */
@Composable
fun DevicesScreen(
    state: DevicesUiState,
    currentDeviceId: String,
    onDelete: (DeviceItem) -> Unit,
    onBack: () -> Unit
) {
    // c is the color palette taken from the LocalNkColors composition local; each composable in
    // this screen reads it the same way rather than taking colors as parameters.
    val c = LocalNkColors.current

    // Device slated for deletion — non-null shows the confirmation dialog.
    val pendingDelete = remember { mutableStateOf<DeviceItem?>(null) }

    // The Column holds only the top bar and the body. The dialog further down is emitted outside
    // it because a material3 AlertDialog opens in its own window, so its position in the tree does
    // not affect this layout.
    Column(modifier = Modifier.fillMaxSize().background(c.bg)) {
        // For example, a Success state with 2 devices and maxDevices 5 gives "Подключено 2 из 5".
        // The when is used as an expression with no else branch, so any new DevicesUiState subtype
        // has to be added here before this compiles.
        val topSubtitle = when (state) {
            is DevicesUiState.Success -> "Подключено ${state.devices.size} из ${state.maxDevices}"
            is DevicesUiState.Loading -> "Загрузка..."
            is DevicesUiState.Error   -> "Ошибка"
        }
        // The top bar is drawn in every state, so the back arrow stays usable while loading or
        // after an error.
        DevicesTopBar(topSubtitle, onBack)

        // The 20dp horizontal padding is shared by the spinner, the error text, the empty
        // placeholder and the list.
        Box(modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp)) {
            when (state) {
                is DevicesUiState.Loading -> {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(48.dp),
                            color = c.accent,
                            strokeWidth = 3.dp
                        )
                    }
                }

                is DevicesUiState.Error -> {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text(
                            text = state.message,
                            style = TextStyle(
                                color = c.error,
                                fontSize = 14.sp,
                                fontFamily = FontFamily.SansSerif,
                                textAlign = TextAlign.Center
                            ),
                            modifier = Modifier.padding(32.dp)
                        )
                    }
                }

                is DevicesUiState.Success -> {
                    // The list comes straight from the Success state; the screen keeps no copy of
                    // it, so a deletion shows up only when the caller passes a new state.
                    val devices = state.devices
                    // An empty list shows the placeholder instead of an empty LazyColumn, while
                    // the top bar still shows "0 из N".
                    if (devices.isEmpty()) {
                        EmptyDevicesState()
                    } else {
                        LazyColumn(
                            modifier = Modifier.padding(top = 8.dp, bottom = 20.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            // Items are keyed by deviceId so that a card keeps its identity when
                            // another device is removed. Lazy list keys must be unique, so two
                            // devices with the same deviceId would fail at runtime. The card's
                            // delete tap only sets pendingDelete, which opens the dialog below.
                            items(devices, key = { it.deviceId }) { device ->
                                DeviceCard(
                                    device,
                                    isCurrentDevice = device.deviceId == currentDeviceId,
                                    onDeleteClick = { pendingDelete.value = device }
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // ── Delete confirmation dialog ─────────────────────────────────────────────
    pendingDelete.value?.let { device ->
        val isOwn = device.deviceId == currentDeviceId
        // The dialog always identifies the device by the last 8 characters of its ID, upper-cased,
        // even when the device has a name. This is the same masking as the card's fallback name.
        // An ID ending in "a1b2c3d4" shows as "···A1B2C3D4", and an ID shorter than 8 characters
        // is shown whole.
        val shortId = device.deviceId.takeLast(8).uppercase()
        // Dismissing by back press or an outside tap, or pressing Cancel, only clears
        // pendingDelete and never calls onDelete. Confirm calls onDelete with the captured device
        // first and then clears pendingDelete, so clearing the state cannot change the argument.
        // When isOwn is true, the message adds a warning that the user will be disconnected from
        // the VPN.
        AlertDialog(
            onDismissRequest = { pendingDelete.value = null },
            title = {
                Text(
                    text = "Удалить устройство",
                    style = TextStyle(
                        color = c.text1, fontSize = 18.sp,
                        fontWeight = FontWeight.Bold, fontFamily = FontFamily.SansSerif
                    )
                )
            },
            text = {
                Text(
                    text = if (isOwn) {
                        "Удалить это устройство (···$shortId)?\n\nВы будете отключены от VPN."
                    } else {
                        "Удалить устройство ···$shortId?"
                    },
                    style = TextStyle(
                        color = c.text2, fontSize = 14.sp, fontFamily = FontFamily.SansSerif
                    )
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    onDelete(device)
                    pendingDelete.value = null
                }) {
                    // The confirm label uses the error color, the same color as the error state,
                    // to mark it as the destructive choice.
                    Text(
                        "Удалить",
                        style = TextStyle(
                            color = c.error, fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.SansSerif
                        )
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingDelete.value = null }) {
                    // The Cancel label uses the secondary text color, so only the destructive
                    // button is highlighted.
                    Text(
                        "Отмена",
                        style = TextStyle(
                            color = c.text2, fontSize = 14.sp, fontFamily = FontFamily.SansSerif
                        )
                    )
                }
            },
            containerColor = c.card,
            titleContentColor = c.text1,
            textContentColor = c.text2
        )
    }
}

// ─────────────────────────────────────────────────────────────────────────────
/**
 * Top bar with a back arrow, screen title, and a subtitle slot that shows
 * "N из M" device counts once data is loaded.
 */
@Composable
private fun DevicesTopBar(subtitle: String, onBack: () -> Unit) {
    // The bar is a Box rather than a Row, so the back button and the title overlap freely.
    val c = LocalNkColors.current
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(c.bg)
            .padding(horizontal = 8.dp, vertical = 12.dp)
    ) {
        // The button is pinned to the start edge, independent of the title.
        IconButton(
            onClick = onBack,
            modifier = Modifier.align(Alignment.CenterStart)
        ) {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Назад",
                tint = c.text1,
                modifier = Modifier.size(24.dp)
            )
        }
        // The title column is centered on the full bar width, not on the space left beside the
        // button, so it stays visually centered whatever the button's size.
        Column(
            modifier = Modifier.align(Alignment.Center),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "Мои устройства",
                style = TextStyle(
                    color = c.text1,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.SansSerif
                )
            )
            // A 2dp gap separates the title from the subtitle passed in by DevicesScreen.
            Spacer(modifier = Modifier.height(2.dp))
            Text(
                text = subtitle,
                style = TextStyle(
                    color = c.text2,
                    fontSize = 12.sp,
                    fontFamily = FontFamily.SansSerif
                )
            )
        }
    }
}

// ─────────────────────────────────────────────────────────────────────────────
@Composable
internal fun DeviceCard(
    item: DeviceItem,
    isCurrentDevice: Boolean,
    onDeleteClick: () -> Unit
) {
    // The card shows the device's icon, its name or masked ID, a "this device" badge, the
    // last-seen date, optional traffic and a delete button. It does not delete anything itself;
    // onDeleteClick is left to the caller, which in DevicesScreen only opens the confirmation
    // dialog.
    val c = LocalNkColors.current

    // Prefer the device name; fall back to the masked device ID so the user
    // can still distinguish devices.
    val displayName = item.name?.takeIf { it.isNotBlank() }
        ?: "···${item.deviceId.takeLast(8).uppercase()}"

    // lastSeenAt is used when present, otherwise createdAt. When both are null, formatDeviceDate
    // returns its "Неизвестно" label. The "Последний вход" caption is shown even when the date
    // comes from createdAt.
    val displayDate = formatDeviceDate(item.lastSeenAt ?: item.createdAt)
    // The traffic row appears only when at least one counter is above zero; a device with 0 bytes
    // both ways shows no traffic line at all.
    val hasTraffic = item.uploadBytes > 0L || item.downloadBytes > 0L

    // The clip comes before the background so the fill follows the rounded corners, and the border
    // is drawn with the same 12dp shape. The current device gets a half-transparent green border,
    // every other device the regular border color.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(c.card)
            .border(
                width = 1.dp,
                color = if (isCurrentDevice) c.green.copy(alpha = 0.5f) else c.border,
                shape = RoundedCornerShape(12.dp)
            )
            .padding(horizontal = 14.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // ── Device icon ───────────────────────────────────────────────────────
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(CircleShape)
                .background(c.accent.copy(alpha = 0.12f))
                .border(1.dp, c.accent.copy(alpha = 0.3f), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Filled.PhoneAndroid,
                contentDescription = "Устройство",
                tint = c.accent,
                modifier = Modifier.size(22.dp)
            )
        }

        // The 12dp gap sits between the fixed 44dp icon circle and the text column. The weight(1f)
        // on that column gives it all the remaining width, which keeps the delete button at the
        // end of the row.
        Spacer(modifier = Modifier.width(12.dp))

        // ── Name + meta ───────────────────────────────────────────────────────
        Column(modifier = Modifier.weight(1f)) {
            // The name and the badge share one row, so a long name leaves less room for the badge.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = displayName,
                    style = TextStyle(
                        color = c.text1,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = FontFamily.SansSerif
                    )
                )
                // The badge appears only on the card whose deviceId equals currentDeviceId as
                // passed in by DevicesScreen.
                if (isCurrentDevice) {
                    Spacer(modifier = Modifier.width(8.dp))
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .background(c.green.copy(alpha = 0.15f))
                            .padding(horizontal = 6.dp, vertical = 2.dp)
                    ) {
                        Text(
                            text = "это устройство",
                            style = TextStyle(
                                color = c.green, fontSize = 10.sp,
                                fontFamily = FontFamily.SansSerif
                            )
                        )
                    }
                }
            }

            // A 3dp gap separates the name row from the date line.
            Spacer(modifier = Modifier.height(3.dp))
            Text(
                text = "Последний вход: $displayDate",
                style = TextStyle(
                    color = c.text2,
                    fontSize = 12.sp,
                    fontFamily = FontFamily.SansSerif
                )
            )

            // When a row is shown, both directions are printed, so a device with only download
            // traffic still shows "↑" with its zero upload, formatted by formatBytes.
            if (hasTraffic) {
                Spacer(modifier = Modifier.height(4.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = "↑ ${formatBytes(item.uploadBytes)}",
                        style = TextStyle(
                            color = c.accent,
                            fontSize = 11.sp,
                            fontFamily = FontFamily.SansSerif
                        )
                    )
                    // A 10dp gap separates the upload and download figures.
                    Spacer(modifier = Modifier.width(10.dp))
                    Text(
                        text = "↓ ${formatBytes(item.downloadBytes)}",
                        style = TextStyle(
                            color = c.green,
                            fontSize = 11.sp,
                            fontFamily = FontFamily.SansSerif
                        )
                    )
                }
            }
        }

        // ── Delete button ─────────────────────────────────────────────────────
        IconButton(onClick = onDeleteClick) {
            // The delete icon is shown on every card, the current device included; in that case
            // the dialog adds the VPN disconnection warning. The icon is dimmed to 60% alpha so it
            // stays less prominent than the card's text.
            Icon(
                Icons.Filled.Delete,
                contentDescription = "Удалить",
                tint = c.text2.copy(alpha = 0.6f),
                modifier = Modifier.size(20.dp)
            )
        }
    }
}

// ─────────────────────────────────────────────────────────────────────────────
/**
 * Shown when the device list is empty.
 */
@Composable
private fun EmptyDevicesState() {
    val c = LocalNkColors.current
    // The placeholder fills the padded body box and centers its content both ways, in the same
    // place as the spinner and the error text.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier.padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // The icon has a null contentDescription because it only decorates the text below it;
            // accessibility services read the "Нет устройств" label instead.
            Icon(
                imageVector = Icons.Filled.PhoneAndroid,
                contentDescription = null,
                tint = c.text2.copy(alpha = 0.3f),
                modifier = Modifier.size(72.dp)
            )
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = "Нет устройств",
                style = TextStyle(
                    color = c.text2,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = FontFamily.SansSerif
                )
            )
        }
    }
}
