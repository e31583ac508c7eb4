package com.belvetec.ang.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.system.OsConstants
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.belvetec.ang.R
import com.belvetec.ang.dto.ProfileItem
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.DashboardActivity
import com.belvetec.ang.util.MessageUtil

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Nexa VPN — VPN-сервис для работы в фоне.
 *
 * ## Архитектура
 *
 * Используется нативный Android VpnService API (android.net.VpnService):
 *  - foreground-обслуживание с постоянным уведомлением
 *  - обновление underlying networks и переподключение при смене сети
 *  - периодическая проверка соединения
 *
 * ## Режимы работы
 *
 * 1. **Прямой режим** (`EXTRA_CONFIG_TEXT` в Intent):
 *    Конфигурация WireGuard передаётся напрямую через Intent.
 *
 * 2. **Режим из хранилища** (если конфиг ещё не задан):
 *    Конфигурация WireGuard строится из выбранного сервера в MmkvManager.
 */
class NkVpnService : VpnService() {

    // -------------------------------------------------------------------------
    // Service state
    // -------------------------------------------------------------------------

    /** Coroutine scope для фоновой работы */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /** TUN-интерфейс */
    private var vpnInterface: ParcelFileDescriptor? = null

    /** Флаг состояния — true когда туннель активен */
    private var isRunning = false

    /** Текущая конфигурационная строка (из Intent или из хранилища, если пуста) */
    private var configText: String = ""

    /** Счётчик попыток переподключения */
    private var reconnectAttempt = 0

    /** Джоб для проверки связи */
    private var healthCheckJob: Job? = null

    /** Джоб для переподключения */
    private var reconnectJob: Job? = null

    /** Зарегистрирован ли NetworkCallback */
    private var networkCallbackRegistered = false

    /** Регистрация MSG-ресивера */
    private var msgReceiverRegistered = false

    // -------------------------------------------------------------------------
    // Система подключения
    // -------------------------------------------------------------------------

    /** Network Manager для слежения за сменами сети */
    private val connectivityManager: ConnectivityManager by lazy {
        getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    /** Network Request builder */
    private val networkRequest: NetworkRequest by lazy {
        NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
            .build()
    }

    // -------------------------------------------------------------------------
    // Network Callback — следит за сменой сети
    // -------------------------------------------------------------------------

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            Log.d(TAG, "Network available: $network — updating underlying networks")
            // Обновляем underlying networks при смене сети
            setUnderlyingNetworks(arrayOf(network))
            // При восстановлении сети проверяем, жив ли туннель
            if (isRunning && vpnInterface == null) {
                Log.i(TAG, "Network restored, restarting tunnel")
                scheduleReconnect()
            }
        }

        override fun onCapabilitiesChanged(
            network: Network,
            caps: NetworkCapabilities,
        ) {
            // Обновляем underlying networks при изменении возможностей сети
            setUnderlyingNetworks(arrayOf(network))
        }

        override fun onLost(network: Network) {
            Log.w(TAG, "Network lost: $network")
            // Сеть исчезла — помечаем underlying networks как пустые
            setUnderlyingNetworks(null)
        }
    }

    // -------------------------------------------------------------------------
    // Lifecycle
    // -------------------------------------------------------------------------

    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "onCreate")
        // Going foreground in onCreate meets the deadline that startForegroundService in start()
        // imposes.
        startForegroundWithNotification()
        registerMsgReceiver()
        registerNetworkCallback()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i(TAG, "onStartCommand")

        // Получаем конфиг из Intent (прямой режим)
        val directConfig = intent?.getStringExtra(EXTRA_CONFIG_TEXT)
        // A blank or absent extra keeps the previously stored text. Once configText is set, later
        // starts never re-read the selected server from storage.
        if (!directConfig.isNullOrBlank()) {
            configText = directConfig
        }

        // Если конфиг не передан напрямую — берём из хранилища
        if (configText.isBlank()) {
            // Storage is consulted only while no config text exists yet. A missing selection or
            // profile leaves the text blank, and the service then stops below.
            val selectedGuid = MmkvManager.getSelectServer()
            if (selectedGuid != null) {
                val profile = MmkvManager.decodeServerConfig(selectedGuid)
                if (profile != null) {
                    configText = buildConfText(profile)
                }
            }
        }

        // Если конфиг всё ещё пустой — нет смысла продолжать
        if (configText.isBlank()) {
            Log.e(TAG, "No VPN config available, stopping service")
            MessageUtil.sendMsg2UI(this, 32, "")
            stopSelf()
            // The service is not restarted by the system after this stop, because there is nothing
            // to run.
            return START_NOT_STICKY
        }

        // Сброс счётчика переподключений при ручном старте
        reconnectAttempt = 0
        reconnectJob?.cancel()

        startTunnel()
        // START_STICKY — Android перезапустит сервис если его убьют
        return START_STICKY
    }

    override fun onRevoke() {
        Log.w(TAG, "VPN permission revoked")
        // Revocation reports the disconnect (code 41) to the UI and tears everything down,
        // including stopping the service.
        stopVpn()
        super.onRevoke()
    }

    override fun onDestroy() {
        Log.i(TAG, "onDestroy")
        // The UI is not notified here. stopVpn must run before the scope is cancelled so that its
        // job cancellations and unregistering happen while the service is still alive.
        stopVpn(notifyActivity = false)
        serviceScope.cancel()
        super.onDestroy()
    }

    // -------------------------------------------------------------------------
    // Tunnel management
    // -------------------------------------------------------------------------

    /**
     * Запуск VPN-туннеля: парсит конфиг и устанавливает TUN-интерфейс.
     */
    private fun startTunnel() {
        Log.i(TAG, "startTunnel() — attempt #${reconnectAttempt}")

        // Any failure while parsing or establishing lands in the catch below. That path marks the
        // tunnel down, tells the UI code 32 and schedules a retry, so this method never throws to
        // its caller.
        try {
            val cfg = parseConfig(configText)
            closeTunInterface()
            vpnInterface = buildTunInterface(cfg)
            isRunning = true
            reconnectAttempt = 0

            Log.i(TAG, "Tunnel established: ${cfg.address}")

            // Уведомляем UI об успешном подключении
            MessageUtil.sendMsg2UI(this, 31, "")
            updateNotification("Подключено — ${cfg.address}")
            // Запускаем периодическую проверку соединения
            startHealthCheck()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to establish tunnel", e)
            isRunning = false
            vpnInterface = null
            MessageUtil.sendMsg2UI(this, 32, "")
            // Планируем переподключение
            scheduleReconnect()
        }
    }

    /**
     * Перезапуск туннеля с текущим конфигом.
     * Используется для авто-восстановления после разрыва сети.
     */
    private fun restartTunnel() {
        Log.i(TAG, "restartTunnel()")
        // The old interface and health check go away before a new interface is established, so
        // they are never both active.
        closeTunInterface()
        healthCheckJob?.cancel()
        healthCheckJob = null
        startTunnel()
    }

    /**
     * Планирование переподключения с нарастающей задержкой.
     */
    private fun scheduleReconnect() {
        // Only one pending reconnect exists at a time. A new schedule replaces the old one instead
        // of stacking another timer.
        reconnectJob?.cancel()
        // Indexes past the end of the table fall back to the last delay. Attempts 0 to 4 wait 1,
        // 2, 5, 10 and 30 seconds, and attempt 7 also waits 30 seconds, so retries never stop but
        // are capped at 30 s apart.
        val delayMs = RECONNECT_DELAYS_MS.getOrElse(reconnectAttempt) {
            RECONNECT_DELAYS_MS.last()
        }
        Log.i(TAG, "Scheduling reconnect in ${delayMs}ms (attempt $reconnectAttempt)")

        reconnectJob = serviceScope.launch {
            delay(delayMs)
            if (isActive) {
                // The counter is raised before the attempt, so a failed attempt schedules the
                // next, longer delay. A successful startTunnel sets it back to 0. Both run on the
                // main thread, like the health check's restart, so the tunnel fields are not
                // changed from two threads at once.
                withContext(Dispatchers.Main) {
                    reconnectAttempt++
                    startTunnel()
                }
            }
        }
    }

    /**
     * Остановка VPN — закрывает TUN и завершает сервис.
     */
    private fun stopVpn(notifyActivity: Boolean = true) {
        // The flag is cleared first, so a running health-check loop or network callback sees the
        // VPN as stopped before the interface is closed.
        isRunning = false
        healthCheckJob?.cancel()
        healthCheckJob = null
        reconnectJob?.cancel()
        reconnectJob = null

        closeTunInterface()
        unregisterNetworkCallback()
        unregisterMsgReceiver()

        // Уведомляем UI о дисконнекте
        if (notifyActivity) {
            MessageUtil.sendMsg2UI(this, 41, "")
        }

        // This removes the ongoing notification together with the foreground state.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /** Безопасное закрытие TUN-интерфейса */
    private fun closeTunInterface() {
        try {
            vpnInterface?.close()
        } catch (e: Exception) {
            Log.w(TAG, "Error closing TUN interface", e)
        }
        // The field is cleared even when close throws, so no closed descriptor is ever reused.
        vpnInterface = null
    }

    // -------------------------------------------------------------------------
    // TUN interface builder
    // -------------------------------------------------------------------------

    /**
     * Создаёт TUN-интерфейс через VpnService.Builder
     * с адресами, DNS и маршрутами из конфигурации.
     */
    private fun buildTunInterface(cfg: WgConfig): ParcelFileDescriptor {
        val builder = Builder()

        // Имя сессии VPN — отображается в системном уведомлении
        builder.setSession("Nexa VPN")

        // MTU
        builder.setMtu(cfg.mtu.takeIf { it > 0 } ?: 1420)

        // Локальные адреса TUN-интерфейса
        // Формат: "10.8.0.2/24,fd00::2/8" или просто "10.8.0.2/24"
        cfg.address.split(",").map { it.trim() }.filter { it.isNotEmpty() }.forEach { addr ->
            val parts = addr.split("/")
            if (parts.size == 2) {
                val ip = parts[0].trim()
                val prefix = parts[1].trim().toIntOrNull() ?: 24
                try {
                    builder.addAddress(ip, prefix)
                    Log.d(TAG, "TUN address: $ip/$prefix")
                } catch (e: Exception) {
                    Log.w(TAG, "Skipping invalid address: $addr", e)
                }
            }
        }

        // DNS серверы — весь DNS-трафик через VPN
        cfg.dns.split(",").map { it.trim() }.filter { it.isNotEmpty() }.forEach { dns ->
            try {
                builder.addDnsServer(dns)
                Log.d(TAG, "DNS server: $dns")
            } catch (e: Exception) {
                Log.w(TAG, "Skipping invalid DNS: $dns", e)
            }
        }

        // Маршруты — весь трафик через TUN (0.0.0.0/0)
        // allowedIPs может содержать несколько записей: "0.0.0.0/0,::/0"
        cfg.allowedIps.split(",").map { it.trim() }.filter { it.isNotEmpty() }.forEach { route ->
            val parts = route.split("/")
            if (parts.size == 2) {
                val ip = parts[0].trim()
                val prefix = parts[1].trim().toIntOrNull() ?: 0
                try {
                    builder.addRoute(ip, prefix)
                    Log.d(TAG, "Route: $ip/$prefix")
                } catch (e: Exception) {
                    Log.w(TAG, "Skipping invalid route: $route", e)
                }
            }
        }

        // Разрешить IPv4 и IPv6
        builder.allowFamily(OsConstants.AF_INET)
        builder.allowFamily(OsConstants.AF_INET6)

        // Split tunnel: with pref_per_app_proxy on, the stored apps bypass the tunnel
        // (pref_bypass_apps) or are the only apps in it. Android allows only one of the two lists
        // on a builder, so this app excludes itself only with the disallowed list.
        val perAppSet = if (MmkvManager.decodeSettingsBool("pref_per_app_proxy", false)) {
            MmkvManager.settingsStorage.decodeStringSet("pref_per_app_proxy_set").orEmpty()
        } else emptySet()
        val allowOnly = perAppSet.isNotEmpty() && !MmkvManager.decodeSettingsBool("pref_bypass_apps", false)
        perAppSet.forEach { app ->
            try {
                if (allowOnly) builder.addAllowedApplication(app) else builder.addDisallowedApplication(app)
            } catch (e: Exception) {
                Log.w(TAG, "Could not apply split tunnel to $app", e)
            }
        }

        // Исключаем сам Nexa VPN из VPN-туннеля
        if (!allowOnly) try {
            // Traffic from this package bypasses the tunnel, so the health-check socket below
            // probes the underlying network, not the tunnel.
            builder.addDisallowedApplication(packageName)
        } catch (e: Exception) {
            Log.w(TAG, "Could not exclude self from VPN", e)
        }

        // Android 10+: setMetered — трафик считается неограниченным
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false)
        }

        // Важно: вызов builder.establish() создаёт TUN-интерфейс
        return builder.establish()
            ?: throw IllegalStateException("VpnService.Builder.establish() returned null — permission not granted?")
    }

    // -------------------------------------------------------------------------
    // Health check — периодическая проверка соединения
    // -------------------------------------------------------------------------

    /**
     * Проверяет соединение каждые HEALTH_CHECK_INTERVAL_MS.
     * Если соединение потеряно — запускает переподключение.
     */
    private fun startHealthCheck() {
        healthCheckJob?.cancel()
        healthCheckJob = serviceScope.launch {
            // The loop ends as soon as isRunning is cleared, even if the job itself is not
            // cancelled.
            while (isActive && isRunning) {
                delay(HEALTH_CHECK_INTERVAL_MS)
                if (!isActive) break

                val alive = checkConnectivity()
                Log.d(TAG, "Health check: ${if (alive) "OK" else "FAILED"}")

                if (!alive && isRunning) {
                    Log.w(TAG, "Health check failed — restarting tunnel")
                    // The restart runs on the main thread, the same thread as the receiver and
                    // lifecycle callbacks, so the tunnel and job fields are not changed from two
                    // threads at once.
                    withContext(Dispatchers.Main) {
                        restartTunnel()
                    }
                    // restartTunnel starts a fresh health-check job, so this loop must end instead
                    // of running alongside the new one.
                    break
                }
            }
        }
    }

    /**
     * Проверяет соединение через простой TCP-сокет.
     * Возвращает true если соединение работает.
     */
    private fun checkConnectivity(): Boolean {
        return try {
            val socket = Socket()
            // A literal IP is resolved without a DNS lookup, so the probe only needs a TCP connect
            // within 5 s.
            val address = InetAddress.getByName(HEALTH_CHECK_HOST)
            socket.connect(
                InetSocketAddress(address, HEALTH_CHECK_PORT),
                HEALTH_CHECK_TIMEOUT_MS,
            )
            socket.close()
            true
        } catch (e: Exception) {
            Log.d(TAG, "Connectivity check exception: ${e.message}")
            false
        }
    }

    // -------------------------------------------------------------------------
    // Config parsing
    // -------------------------------------------------------------------------

    /**
     * Парсит текстовую конфигурацию WireGuard.
     */
    private fun parseConfig(text: String): WgConfig {
        val interfaceMap = mutableMapOf<String, String>()
        val peerMap = mutableMapOf<String, String>()
        var section: String? = null

        text.lines().forEach { line ->
            val trimmed = line.trim()
            when {
                // Blank lines and "#" lines are ignored. Key lines that appear before any section
                // header match neither map and are dropped.
                trimmed.isEmpty() || trimmed.startsWith("#") -> return@forEach
                trimmed.equals("[Interface]", ignoreCase = true) -> {
                    section = "Interface"
                    return@forEach
                }
                trimmed.equals("[Peer]", ignoreCase = true) -> {
                    section = "Peer"
                    return@forEach
                }
                else -> {
                    val eqIdx = trimmed.indexOf('=')
                    // Splitting happens at the first "=", so base64 values keep their padding. For
                    // example, "PrivateKey = abc=" gives the key "privatekey" and the value
                    // "abc=". Lines that begin with "=" are skipped. Keys are lowercased, and a
                    // repeated key keeps its last value.
                    if (eqIdx > 0) {
                        val key = trimmed.substring(0, eqIdx).trim().lowercase()
                        val value = trimmed.substring(eqIdx + 1).trim()
                        when (section) {
                            "Interface" -> interfaceMap[key] = value
                            "Peer" -> peerMap[key] = value
                        }
                    }
                }
            }
        }

        return WgConfig(
            privateKey = interfaceMap["privatekey"] ?: "",
            address = interfaceMap["address"] ?: "10.8.0.2/24",
            dns = interfaceMap["dns"] ?: "1.1.1.1",
            mtu = interfaceMap["mtu"]?.toIntOrNull() ?: 1420,
            publicKey = peerMap["publickey"] ?: "",
            endpoint = peerMap["endpoint"] ?: "",
            allowedIps = peerMap["allowedips"] ?: "0.0.0.0/0",
            preSharedKey = peerMap["presharedkey"] ?: "",
            persistentKeepalive = peerMap["persistentkeepalive"]?.toIntOrNull() ?: 25,
        )
    }

    /**
     * Строит текстовую конфигурацию WireGuard из полей ProfileItem.
     */
    private fun buildConfText(profile: ProfileItem): String {
        return buildString {
            appendLine("[Interface]")
            // Null profile fields are written as empty values. A null server and port therefore
            // produce "Endpoint = :".
            appendLine("PrivateKey = ${profile.secretKey ?: ""}")
            appendLine("Address = ${profile.localAddress ?: ""}")
            if (profile.mtu.let { it != null && it > 0 }) {
                appendLine("MTU = ${profile.mtu}")
            }
            appendLine()
            appendLine("[Peer]")
            appendLine("PublicKey = ${profile.publicKey ?: ""}")
            val psk = profile.preSharedKey
            if (!psk.isNullOrBlank()) {
                appendLine("PresharedKey = $psk")
            }
            appendLine("Endpoint = ${profile.server ?: ""}:${profile.serverPort ?: ""}")
            // AllowedIPs is fixed to all of IPv4 in storage mode, whatever the profile holds.
            appendLine("AllowedIPs = 0.0.0.0/0")
            appendLine("PersistentKeepalive = 25")
        }
    }

    /**
     * Конфигурация WireGuard.
     */
    data class WgConfig(
        val privateKey: String,
        val address: String,
        val dns: String,
        val mtu: Int,
        val publicKey: String,
        val endpoint: String,
        val allowedIps: String,
        val preSharedKey: String,
        val persistentKeepalive: Int,
    )

    // -------------------------------------------------------------------------
    // Notification helpers
    // -------------------------------------------------------------------------

    /**
     * Создаёт канал уведомлений и запускает foreground-сервис.
     * Вызывается в onCreate() — Android может kill сервис без foreground!
     */
    private fun startForegroundWithNotification() {
        createNotificationChannel()
        startForeground(NOTIFICATION_ID, buildNotification("Подключение…"))
    }

    /**
     * Обновляет текст уведомления.
     */
    private fun updateNotification(status: String) {
        val notification = buildNotification(status)
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Reusing NOTIFICATION_ID replaces the foreground notification instead of posting a second
        // one.
        nm.notify(NOTIFICATION_ID, notification)
    }

    /**
     * Строит уведомление для foreground-сервиса.
     */
    private fun buildNotification(status: String): Notification {
        // Request codes 0 and 1 keep the open and disconnect PendingIntents distinct.
        // FLAG_IMMUTABLE is required when targeting Android 12 and above.
        val contentIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, DashboardActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        // Кнопка «Отключить» шлёт сервису команду остановки (key = 4)
        val stopIntent = PendingIntent.getBroadcast(
            this,
            1,
            Intent(MessageUtil.ACTION_SERVICE).apply {
                // The explicit package limits the stop broadcast to this app, whose receiver is
                // registered as not exported.
                `package` = "com.belvetec.ang"
                putExtra("key", 4)
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_name)
            .setContentTitle("Nexa VPN")
            .setContentText(status)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setShowWhen(false)
            .setOnlyAlertOnce(true)
            .setContentIntent(contentIntent)
            .addAction(R.drawable.ic_delete_24dp, "Отключить", stopIntent)
            .build()
    }

    /**
     * Создаёт notification channel (обязательно для Android 8+).
     * Вызывается в onCreate() — критично!
     */
    private fun createNotificationChannel() {
        // Channels exist only from Android 8. Creating an existing channel again leaves the user's
        // settings intact.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "Nexa VPN connection status"
                lightColor = Color.DKGRAY
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            }
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(channel)
        }
    }

    // -------------------------------------------------------------------------
    // Message broadcast receiver
    // -------------------------------------------------------------------------

    /**
     * BroadcastReceiver для приёма команд сервису (Stop / Restart / запрос статуса).
     */
    private val msgReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            // 4 — остановка, 5 — перезапуск, 1 — запрос статуса
            when (intent?.getIntExtra("key", 0)) {
                4 -> {
                    Log.i(TAG, "Received MSG_STATE_STOP — stopping service")
                    stopVpn()
                }
                5 -> {
                    Log.i(TAG, "Received MSG_STATE_RESTART — restarting tunnel")
                    restartTunnel()
                }
                // Status replies are 11 when the tunnel is up and 12 otherwise.
                1 -> {
                    val status = if (isRunning) {
                        11
                    } else {
                        12
                    }
                    MessageUtil.sendMsg2UI(this@NkVpnService, status, "")
                }
            }
        }
    }

    private fun registerMsgReceiver() {
        // The flags make registering and unregistering idempotent, so repeated lifecycle calls do
        // not throw.
        if (msgReceiverRegistered) return
        val filter = IntentFilter(MessageUtil.ACTION_SERVICE)
        ContextCompat.registerReceiver(
            this,
            msgReceiver,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        msgReceiverRegistered = true
    }

    private fun unregisterMsgReceiver() {
        if (!msgReceiverRegistered) return
        try {
            unregisterReceiver(msgReceiver)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to unregister msg receiver", e)
        }
        // The flag is cleared even if unregistering failed, so a later call never retries it.
        msgReceiverRegistered = false
    }

    // -------------------------------------------------------------------------
    // Network callback — отслеживает смену сети (wifi ↔ 4G ↔ 5G)
    // -------------------------------------------------------------------------

    private fun registerNetworkCallback() {
        if (networkCallbackRegistered) return
        try {
            // If the request fails, the flag stays false and the VPN runs without network
            // tracking.
            connectivityManager.requestNetwork(networkRequest, networkCallback)
            networkCallbackRegistered = true
            Log.d(TAG, "Network callback registered")
        } catch (e: Exception) {
            Log.w(TAG, "Failed to register network callback", e)
        }
    }

    private fun unregisterNetworkCallback() {
        if (!networkCallbackRegistered) return
        try {
            connectivityManager.unregisterNetworkCallback(networkCallback)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to unregister network callback", e)
        }
        // As with the receiver, the flag is reset even after a failed unregister.
        networkCallbackRegistered = false
    }

    // -------------------------------------------------------------------------
    // Companion
    // -------------------------------------------------------------------------

    companion object {

        private const val TAG = "NkVpnService"

        /** ID уведомления */
        private const val NOTIFICATION_ID = 2001

        /** ID notification channel */
        private const val CHANNEL_ID = "nk_vpn_channel"

        /** Название канала */
        private const val CHANNEL_NAME = "Nexa VPN Service"

        /** Экстра Intent для передачи конфигурации напрямую */
        const val EXTRA_CONFIG_TEXT = "extra_config_text"

        /** Интервал проверки соединения (мс) */
        private const val HEALTH_CHECK_INTERVAL_MS = 30_000L

        /** Хост для проверки связи (настройка pref_health_check_host, по умолчанию 1.1.1.1) */
        private val HEALTH_CHECK_HOST: String
            get() = MmkvManager.decodeSettingsString("pref_health_check_host") ?: "1.1.1.1"

        /** Порт для проверки связи */
        private const val HEALTH_CHECK_PORT = 80

        /** Таймаут проверки связи (мс) */
        private const val HEALTH_CHECK_TIMEOUT_MS = 5000

        /** Задержки переподключения (мс): 1s, 2s, 5s, 10s, 30s */
        private val RECONNECT_DELAYS_MS = longArrayOf(
            1000L,
            2000L,
            5000L,
            10000L,
            30000L,
        )

        /**
         * Запуск сервиса с конкретным конфигом (прямой режим).
         */
        fun start(context: Context, configText: String) {
            val intent = Intent(context, NkVpnService::class.java).apply {
                putExtra(EXTRA_CONFIG_TEXT, configText)
            }
            // startForegroundService is required from Android 8 for background starts. onCreate
            // must call startForeground promptly to meet it.
            ContextCompat.startForegroundService(context, intent)
        }

        /**
         * Остановка сервиса.
         */
        fun stop(context: Context) {
            // Stopping goes through the broadcast with key 4, which the running service's receiver
            // handles by calling stopVpn.
            MessageUtil.sendMsg2Service(context, 4, "")
        }
    }
}
