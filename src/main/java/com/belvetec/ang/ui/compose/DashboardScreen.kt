/*
 * Draws the VPN dashboard from one DashboardUiState snapshot and sends every user action back
 * through callbacks, keeping only animation and press state of its own. DashboardScreen stacks the
 * sections in one scrolling column, and each section reads its palette from LocalNkColors.current
 * instead of taking colors as parameters. ConnectButtonArea turns the VpnState into ring pulses, a
 * cross-faded button color and a combined press-and-pulse scale. StatusChip and UserInfoCard also
 * map state to colors, and QuickActionsRow composes two QuickActionCard slots. formatBytes is a
 * standalone helper that turns a byte count into a size string with binary steps of 1024.
 */
package com.belvetec.ang.ui.compose

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belvetec.ang.ui.viewmodel.DashboardUiState
import com.belvetec.ang.ui.viewmodel.VpnState

/**
 * Stateless entry point. To update the screen, the caller calls it again with a new state. The
 * default onLogout does nothing, so the trial button has no effect unless the caller supplies a
 * handler.
 */
@Composable
fun DashboardScreen(
    state: DashboardUiState,
    isDark: Boolean,
    onConnectClick: () -> Unit,
    onThemeToggle: () -> Unit,
    onSplitTunnelClick: () -> Unit,
    onDevicesClick: () -> Unit,
    onLogout: () -> Unit = {},
) {
    val c = LocalNkColors.current
    // Padding comes after verticalScroll, so it applies to the scrolled content and moves with it
    // rather than framing the viewport. The background comes before the scroll, so it fills the
    // whole screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(c.bg)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        TopBar(
            userInitial = state.userInitial,
            isDark = isDark,
            onThemeToggle = onThemeToggle,
        )
        Spacer(Modifier.height(20.dp))
        UserInfoCard(state = state)
        Spacer(Modifier.height(32.dp))
        ConnectButtonArea(vpnState = state.vpnState, onConnectClick = onConnectClick)
        Spacer(Modifier.height(20.dp))
        StatusChip(state = state)
        Spacer(Modifier.height(20.dp))
        QuickActionsRow(
            devicesText = state.devicesText,
            onSplitTunnelClick = onSplitTunnelClick,
            onDevicesClick = onDevicesClick,
        )
        // The spacer sits inside the condition, so non-trial users get no extra 16dp gap above the
        // final bottom spacer.
        if (state.isTrial) {
            Spacer(Modifier.height(16.dp))
            TrialLoginButton(onLogout = onLogout)
        }
        Spacer(Modifier.height(24.dp))
    }
}

// ── Верхняя панель ────────────────────────────────────────────────────────────
@Composable
private fun TopBar(userInitial: String, isDark: Boolean, onThemeToggle: () -> Unit) {
    // SpaceBetween pins the title to the left and the inner row (theme toggle plus initial badge)
    // to the right edge, whatever the title width.
    val c = LocalNkColors.current
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "Nexa VPN",
            style = TextStyle(
                color = c.text1,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.SansSerif
            ),
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onThemeToggle) {
                // The icon and its description name the theme the toggle switches to: a sun while
                // dark, a moon while light.
                Icon(
                    imageVector = if (isDark) Icons.Filled.LightMode else Icons.Filled.DarkMode,
                    contentDescription = if (isDark) "Светлая тема" else "Тёмная тема",
                    modifier = Modifier.size(22.dp),
                    tint = c.text2,
                )
            }
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(c.card2)
                    .border(1.5.dp, c.accent, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = userInitial,
                    style = TextStyle(
                        color = c.accent,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.SansSerif
                    ),
                )
            }
        }
    }
}

// ── Инфо-карточка пользователя ────────────────────────────────────────────────
@Composable
private fun UserInfoCard(state: DashboardUiState) {
    val c = LocalNkColors.current
    // Clip comes before background and border, so the 16dp corner radius shapes the fill, and the
    // border is drawn on the same shape.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(c.card)
            .border(1.dp, c.border, RoundedCornerShape(16.dp))
            .padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Аватар
            Box(
                modifier = Modifier
                    .size(52.dp)
                    .clip(CircleShape)
                    .background(c.accent.copy(alpha = 0.15f))
                    .border(2.dp, c.accent, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = state.userInitial,
                    style = TextStyle(
                        color = c.accent,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.SansSerif
                    ),
                )
            }
            Spacer(Modifier.width(14.dp))
            // weight(1f) gives the name column all width left after the avatar and spacer, which
            // pushes the activity badge to the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = state.userName,
                    style = TextStyle(
                        color = c.text1,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = FontFamily.SansSerif
                    ),
                )
                Spacer(Modifier.height(4.dp))
                // Trial users see a countdown instead of the subscription text. The total seconds
                // are split into minutes and zero-padded seconds, e.g. 125 gives 125 / 60 = 2 and
                // 125 % 60 = 5, shown as "2:05". The monospace font keeps the digits from shifting
                // as the value ticks.
                if (state.isTrial) {
                    Text(
                        text = "⏱ Пробный доступ: %d:%02d".format(
                            state.trialSecondsLeft / 60,
                            state.trialSecondsLeft % 60,
                        ),
                        style = TextStyle(
                            color = c.accent,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace
                        ),
                    )
                } else {
                    // Only the color follows subscriptionActive. The wording comes ready-made from
                    // subscriptionText.
                    Text(
                        text = state.subscriptionText,
                        style = TextStyle(
                            color = if (state.subscriptionActive) c.green else c.text2,
                            fontSize = 13.sp,
                            fontFamily = FontFamily.SansSerif
                        ),
                    )
                }
            }
            // Бейдж активности подписки
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(20.dp))
                    .background(
                        if (state.subscriptionActive) c.green.copy(alpha = 0.15f)
                        else c.btnOff
                    )
                    .padding(horizontal = 10.dp, vertical = 5.dp),
            ) {
                // The dot, the label and the badge background all key off the same
                // subscriptionActive flag, so they always agree.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier
                            .size(6.dp)
                            .clip(CircleShape)
                            .background(if (state.subscriptionActive) c.green else c.text2)
                    )
                    Spacer(Modifier.width(5.dp))
                    Text(
                        text = if (state.subscriptionActive) "Активна" else "Неактивна",
                        style = TextStyle(
                            color = if (state.subscriptionActive) c.green else c.text2,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Medium,
                            fontFamily = FontFamily.SansSerif
                        ),
                    )
                }
            }
        }
    }
}

// ── Круглая кнопка подключения ────────────────────────────────────────────────
@Composable
private fun ConnectButtonArea(
    vpnState: VpnState,
    onConnectClick: () -> Unit,
) {
    // Both flags are derived once, so the rings, shadow and pulse read the same state within one
    // recomposition.
    val c = LocalNkColors.current
    val isConnected = vpnState == VpnState.CONNECTED
    val isConnecting = vpnState == VpnState.CONNECTING

    // Пульсация колец (только в подключённом состоянии)
    val infiniteTransition = rememberInfiniteTransition(label = "rings")
    // The transition runs all the time, but when not connected every ring's target equals its
    // initial value, so the values stay flat. The rings are not drawn then anyway. When connected,
    // each cycle grows a ring from scale 1.0 to 1.15 while fading it to alpha 0, and
    // RepeatMode.Reverse brings it back.
    val ringScale1 by infiniteTransition.animateFloat(
        initialValue = 1.0f, targetValue = if (isConnected) 1.15f else 1.0f,
        animationSpec = infiniteRepeatable(tween(1200, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "ring1Scale"
    )
    val ringAlpha1 by infiniteTransition.animateFloat(
        initialValue = 0.5f, targetValue = if (isConnected) 0.0f else 0.5f,
        animationSpec = infiniteRepeatable(tween(1200, easing = LinearEasing), RepeatMode.Reverse),
        label = "ring1Alpha"
    )

    // The second and third rings use the same 1200ms tween with 333ms and 666ms delays, so the
    // three rings do not peak together. Their starting alphas drop from 0.5 to 0.35 to 0.2, so the
    // outer rings look fainter.
    val ringScale2 by infiniteTransition.animateFloat(
        initialValue = 1.0f, targetValue = if (isConnected) 1.15f else 1.0f,
        animationSpec = infiniteRepeatable(
            tween(1200, delayMillis = 333, easing = FastOutSlowInEasing),
            RepeatMode.Reverse
        ),
        label = "ring2Scale"
    )
    val ringAlpha2 by infiniteTransition.animateFloat(
        initialValue = 0.35f, targetValue = if (isConnected) 0.0f else 0.35f,
        animationSpec = infiniteRepeatable(
            tween(1200, delayMillis = 333, easing = LinearEasing),
            RepeatMode.Reverse
        ),
        label = "ring2Alpha"
    )

    val ringScale3 by infiniteTransition.animateFloat(
        initialValue = 1.0f, targetValue = if (isConnected) 1.15f else 1.0f,
        animationSpec = infiniteRepeatable(
            tween(1200, delayMillis = 666, easing = FastOutSlowInEasing),
            RepeatMode.Reverse
        ),
        label = "ring3Scale"
    )
    val ringAlpha3 by infiniteTransition.animateFloat(
        initialValue = 0.2f, targetValue = if (isConnected) 0.0f else 0.2f,
        animationSpec = infiniteRepeatable(
            tween(1200, delayMillis = 666, easing = LinearEasing),
            RepeatMode.Reverse
        ),
        label = "ring3Alpha"
    )

    // Пульсация кнопки при подключении
    val connectingPulse by infiniteTransition.animateFloat(
        initialValue = 0.8f, targetValue = 1.0f,
        animationSpec = infiniteRepeatable(tween(700, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "connectingPulse"
    )

    // Because this when is used as a value, it must cover every VpnState. A new state would fail
    // to compile until a color is added here, in StatusChip and in the label below. The color
    // cross-fades over 500ms on each state change.
    val buttonColor by animateColorAsState(
        targetValue = when (vpnState) {
            VpnState.CONNECTED -> c.accent
            VpnState.CONNECTING -> c.accent.copy(alpha = 0.6f)
            VpnState.ERROR -> c.error.copy(alpha = 0.7f)
            VpnState.DISCONNECTED -> c.btnOff
        },
        animationSpec = tween(500),
        label = "buttonColor"
    )

    // The same interaction source is passed to clickable below. That lets the press state
    // collected here drive the shrink animation.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    val pressScale by animateFloatAsState(
        targetValue = if (pressed) 0.93f else 1.0f,
        animationSpec = tween(100),
        label = "pressScale"
    )
    // While connecting, the pulse and the press scale multiply. For example, pulse 0.8 while
    // pressed gives 0.8 × 0.93 = 0.744. In any other state only the press scale applies.
    // connectingPulse keeps animating in every state but is read only here.
    val buttonScale = if (isConnecting) connectingPulse * pressScale else pressScale

    // The 220dp box holds rings of 210, 196 and 182dp and a 172dp button. Later children draw on
    // top, so the largest ring is emitted first. The scale modifier changes drawing only, not
    // layout, so a 210dp ring at 1.15 draws about 241dp wide without changing the box's measured
    // size.
    Box(modifier = Modifier.size(220.dp), contentAlignment = Alignment.Center) {
        // Три кольца пульсации
        if (isConnected) {
            Box(
                modifier = Modifier
                    .size(210.dp)
                    .scale(ringScale3)
                    .clip(CircleShape)
                    .background(c.accentGlow.copy(alpha = ringAlpha3))
            )
        }
        if (isConnected) {
            Box(
                modifier = Modifier
                    .size(196.dp)
                    .scale(ringScale2)
                    .clip(CircleShape)
                    .background(c.accentGlow.copy(alpha = ringAlpha2))
            )
        }
        if (isConnected) {
            Box(
                modifier = Modifier
                    .size(182.dp)
                    .scale(ringScale1)
                    .clip(CircleShape)
                    .background(c.accentGlow.copy(alpha = ringAlpha1))
            )
        }

        // Сама кнопка
        Box(
            modifier = Modifier
                .size(172.dp)
                .scale(buttonScale)
                .shadow(
                    elevation = if (isConnected) 20.dp else 4.dp,
                    shape = CircleShape,
                    ambientColor = if (isConnected) c.accentGlow else Color.Black,
                    spotColor = if (isConnected) c.accentGlow else Color.Black,
                )
                .clip(CircleShape)
                .background(buttonColor)
                .clickable(
                    interactionSource = interactionSource,
                    indication = ripple(color = Color.White.copy(alpha = 0.2f)),
                    onClick = onConnectClick,
                ),
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The label names the action a tap leads to in each state. Every state still calls
                // the same onConnectClick, so the caller must decide what to do from the current
                // state.
                val btnLabel = when (vpnState) {
                    VpnState.CONNECTED -> "Отключить"
                    VpnState.CONNECTING -> "Отмена"
                    VpnState.ERROR -> "Повторить"
                    VpnState.DISCONNECTED -> "Подключить"
                }
                Text(
                    text = btnLabel,
                    style = TextStyle(
                        color = Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.SansSerif,
                        textAlign = TextAlign.Center
                    ),
                )
            }
        }
    }
}

// ── Статусный чип ─────────────────────────────────────────────────────────────
@Composable
private fun StatusChip(state: DashboardUiState) {
    val c = LocalNkColors.current
    // Each branch returns a background-foreground Pair that is destructured at once. The tinted
    // states use a 15% alpha fill of their text color.
    val (bg, fg) = when (state.vpnState) {
        VpnState.CONNECTED -> c.green.copy(alpha = 0.15f) to c.green
        VpnState.CONNECTING -> c.accent.copy(alpha = 0.15f) to c.accent
        VpnState.ERROR -> c.error.copy(alpha = 0.15f) to c.error
        VpnState.DISCONNECTED -> c.btnOff to c.text2
    }
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(50.dp))
            .background(bg)
            .padding(horizontal = 20.dp, vertical = 8.dp),
    ) {
        Text(
            text = state.statusText,
            style = TextStyle(
                color = fg,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = FontFamily.SansSerif
            ),
        )
    }
}

// ── Быстрые действия ──────────────────────────────────────────────────────────
@Composable
private fun QuickActionsRow(
    devicesText: String,
    onSplitTunnelClick: () -> Unit,
    onDevicesClick: () -> Unit,
) {
    val c = LocalNkColors.current
    // Both cards take weight(1f) with a 12dp gap, so they split the width evenly. Top alignment
    // means that if one subtitle wraps, only that card grows taller.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        QuickActionCard(
            modifier = Modifier.weight(1f),
            icon = { Icon(Icons.Filled.Apps, "Исключения", modifier = Modifier.size(28.dp), tint = c.accent) },
            title = "Исключения",
            subtitle = "Приложения",
            onClick = onSplitTunnelClick,
        )
        QuickActionCard(
            modifier = Modifier.weight(1f),
            icon = {
                Icon(
                    Icons.Filled.PhoneAndroid,
                    "Устройства",
                    modifier = Modifier.size(28.dp),
                    tint = c.accent
                )
            },
            title = "Устройства",
            subtitle = devicesText,
            onClick = onDevicesClick,
        )
    }
}

@Composable
private fun TrialLoginButton(onLogout: () -> Unit) {
    // clickable comes before padding, so the whole padded box is the touch target, and the ripple
    // is clipped to the rounded shape applied earlier.
    val c = LocalNkColors.current
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(c.card)
            .border(1.dp, c.accent.copy(alpha = 0.4f), RoundedCornerShape(16.dp))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = ripple(color = c.accent.copy(alpha = 0.1f)),
                onClick = onLogout,
            )
            .padding(horizontal = 16.dp, vertical = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = "Войти с токеном из Telegram",
            style = TextStyle(
                color = c.accent,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = FontFamily.SansSerif
            ),
        )
    }
}

/**
 * The caller's modifier is applied first, so a weight from the parent Row takes effect before this
 * card's own clip, border and padding. The icon slot is rendered inside a fixed 44dp rounded box,
 * so any icon is centred at that size.
 */
@Composable
private fun QuickActionCard(
    modifier: Modifier = Modifier,
    icon: @Composable () -> Unit,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
) {
    val c = LocalNkColors.current
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(c.card)
            .border(1.dp, c.border, RoundedCornerShape(16.dp))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = ripple(color = c.accent.copy(alpha = 0.1f)),
                onClick = onClick,
            )
            .padding(16.dp),
    ) {
        Column {
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(c.card2)
                    .border(1.dp, c.border, RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.Center
            ) {
                icon()
            }
            Spacer(Modifier.height(12.dp))
            Text(
                text = title,
                style = TextStyle(
                    color = c.text1,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.SansSerif
                )
            )
            Spacer(Modifier.height(3.dp))
            Text(
                text = subtitle,
                style = TextStyle(color = c.text2, fontSize = 12.sp, fontFamily = FontFamily.SansSerif)
            )
        }
    }
}

/**
 * Size thresholds step by 1024. Division is done in Float, and bytes and KB use one decimal while
 * GB uses two. For example, 1536 gives "1.5 КБ", and 1_500_000 / 1_048_576 ≈ 1.43 gives "1.4 МБ".
 * String.format uses the default locale, so the decimal separator may be a comma. Values below
 * 1024, including negatives, are printed unchanged with "Б".
 */
fun formatBytes(bytes: Long): String = when {
    bytes < 1024 -> "$bytes Б"
    bytes < 1024 * 1024 -> "%.1f КБ".format(bytes / 1024f)
    bytes < 1024 * 1024 * 1024 -> "%.1f МБ".format(bytes / (1024f * 1024f))
    else -> "%.2f ГБ".format(bytes / (1024f * 1024f * 1024f))
}
