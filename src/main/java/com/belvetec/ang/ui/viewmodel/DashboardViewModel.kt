package com.belvetec.ang.ui.viewmodel

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.NkAuthManager
import com.belvetec.ang.network.DeviceLimitException
import com.belvetec.ang.network.NkApiClient
import com.belvetec.ang.network.UserInfo
import com.belvetec.ang.service.NkVpnService
import com.belvetec.ang.ui.LoginActivity
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** The dashboard's state: account info, the VPN connection and the trial countdown. */
class DashboardViewModel : ViewModel() {

    private val _uiState = MutableStateFlow(DashboardUiState())
    val uiState: StateFlow<DashboardUiState> = _uiState

    private var connectJob: Job? = null
    private var trialJob: Job? = null

    /** Maps the service's broadcast codes to the connection state. */
    fun onVpnMessage(what: Int, content: String?, jwt: String? = null, deviceId: String? = null) {
        when (what) {
            11, 31 -> setVpn(VpnState.CONNECTED, "Подключено")
            // "Not running" while the config is still being fetched is no news.
            12 -> if (_uiState.value.vpnState != VpnState.CONNECTING) setVpn(VpnState.DISCONNECTED, "Отключено")
            41 -> setVpn(VpnState.DISCONNECTED, "Отключено")
            32 -> setVpn(VpnState.ERROR, "Ошибка подключения")
        }
        // A new connection may have registered this device: refresh the devices count.
        if (what == 31 && jwt != null && !_uiState.value.isTrial) loadUserInfo(jwt)
    }

    fun loadUserInfo(jwt: String) {
        viewModelScope.launch {
            val user = runCatching { NkApiClient.getUserInfo(jwt) }.getOrNull() ?: NkAuthManager.getUser()
            if (user != null) showUser(user)
            runCatching { NkApiClient.getDevices(jwt) }.onSuccess { devices ->
                _uiState.update { it.copy(devicesText = "${devices.devices.size}/${devices.maxDevices}") }
            }
        }
    }

    private fun showUser(user: UserInfo) {
        val name = user.name?.takeIf { it.isNotBlank() } ?: "Пользователь"
        val sub = user.subscription
        val active = sub?.status == "active"
        val text = when {
            sub == null -> "Нет подписки"
            active && sub.expiresAt != null -> "Подписка до ${formatDate(sub.expiresAt)}"
            active -> "Подписка активна"
            else -> "Подписка неактивна"
        }
        _uiState.update {
            it.copy(
                userName = name,
                userInitial = name.first().uppercase(),
                subscriptionText = text,
                subscriptionActive = active,
            )
        }
    }

    /** Fetches this device's config, stores it as the profile [serverGuid] and starts the tunnel. */
    fun startVpn(ctx: Context, jwt: String, deviceId: String, serverGuid: String) {
        connectJob?.cancel()
        setVpn(VpnState.CONNECTING, "Подключение...")
        val appContext = ctx.applicationContext
        connectJob = viewModelScope.launch {
            try {
                val config = NkApiClient.getVpnConfig(jwt, deviceId).config
                MmkvManager.encodeServerConfig(serverGuid, AngConfigManager.parseWireGuardConf(config).copy(remarks = "Nexa VPN"))
                MmkvManager.setSelectServer(serverGuid)
                NkVpnService.start(appContext, config)
            } catch (e: DeviceLimitException) {
                setVpn(VpnState.ERROR, "Достигнут лимит устройств: ${e.activeDevices} из ${e.maxDevices}")
            } catch (e: Exception) {
                if (e is kotlinx.coroutines.CancellationException) throw e
                setVpn(VpnState.ERROR, "Не удалось получить конфигурацию")
            }
        }
    }

    fun stopVpn(ctx: Context) {
        connectJob?.cancel()
        NkVpnService.stop(ctx)
        setVpn(VpnState.DISCONNECTED, "Отключено")
    }

    /**
     * Trial mode: counts the grant's seconds left down; at zero the tunnel stops and, if [config]
     * (the trial token) is still the session, the session ends and the login screen says so.
     */
    fun initTrialMode(ctx: Context, config: String, secondsLeft: Int) {
        _uiState.update {
            it.copy(
                isTrial = true,
                userName = "Пробный доступ",
                userInitial = "П",
                subscriptionActive = true,
                trialSecondsLeft = secondsLeft,
            )
        }
        trialJob?.cancel()
        trialJob = viewModelScope.launch {
            while (_uiState.value.trialSecondsLeft > 0) {
                delay(1000)
                _uiState.update { it.copy(trialSecondsLeft = it.trialSecondsLeft - 1) }
            }
            stopVpn(ctx)
            if (NkAuthManager.getJwt() == config) NkAuthManager.logout()
            ctx.startActivity(Intent(ctx, LoginActivity::class.java).putExtra("session_expired", true))
            (ctx as? Activity)?.finish()
        }
    }

    private fun setVpn(state: VpnState, text: String) {
        _uiState.update { it.copy(vpnState = state, statusText = text) }
    }

    /** The day of [iso] in the device's zone; a date-only value is taken as it is. */
    private fun formatDate(iso: String): String = runCatching {
        val day = if (iso.length > 10) OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault()).toLocalDate()
        else LocalDate.parse(iso)
        day.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
    }.getOrDefault(iso)
}
