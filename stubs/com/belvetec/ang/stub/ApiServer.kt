// Stand-in for the app's API server, which can't be had: a small HTTP server (JDK HttpServer) with
// in-memory accounts, trial grants, subscriptions with an expiry, devices with a limit, a
// WireGuard-style config per device, the app's version info and an APK file. Every answer is
// computed from this state and the request. Runs on loopback for the start command and tests.
package com.belvetec.ang.stub

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID

class ApiServer(port: Int = 0) : AutoCloseable {

    class Device(val id: String, val name: String, val createdAt: Instant, val index: Int) {
        var lastSeenAt: Instant = createdAt
        val privateKey = key()
    }

    class Account(val name: String, var expiresAt: Instant?, var maxDevices: Int) {
        val devices = LinkedHashMap<String, Device>()
        var nextIndex = 2
    }

    private class Session(val account: Account?, val trialUntil: Instant?)

    private val gson = Gson()
    private val accounts = HashMap<String, Account>()
    private val sessions = HashMap<String, Session>()
    private val trialAccount = Account("trial", null, Int.MAX_VALUE)
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val serverPublicKey = key()

    /** How many trials may still be granted, and for how long each. */
    var trialsLeft = 3
    var trialMinutes = 5

    var versionCode = 1
    var versionName = "1.0"
    var forceUpdate = false
    var apk: ByteArray = ByteArray(64 * 1024) { (it % 251).toByte() }

    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { ex -> ex.use { respond(it, handle(it)) } }
        server.start()
    }

    /** Adds an account whose access token is [token]; the subscription runs [days] from now. */
    fun addAccount(token: String, name: String, days: Long, maxDevices: Int): Account =
        Account(name, Instant.now().plus(days, ChronoUnit.DAYS), maxDevices).also { accounts[token] = it }

    override fun close() = server.stop(0)

    private class Reply(val code: Int, val body: Any?, val bytes: ByteArray? = null)

    private fun error(code: Int, error: String, message: String, extra: Map<String, Any> = emptyMap()) =
        Reply(code, mapOf("error" to error, "message" to message) + extra)

    private fun handle(ex: HttpExchange): Reply {
        val path = ex.requestURI.path.trimEnd('/')
        val method = ex.requestMethod
        when {
            method == "POST" && path == "/auth/login" -> {
                val token = runCatching {
                    gson.fromJson(ex.requestBody.reader().readText(), JsonObject::class.java).get("token").asString
                }.getOrNull()
                val account = accounts[token] ?: return error(401, "invalid_token", "Неверный токен")
                return Reply(200, mapOf("token" to newSession(Session(account, null)), "user" to user(account)))
            }
            method == "POST" && path == "/auth/emergency" -> {
                if (trialsLeft <= 0) return error(403, "trial_unavailable", "Пробный доступ уже использован")
                trialsLeft--
                val until = Instant.now().plus(trialMinutes.toLong(), ChronoUnit.MINUTES)
                val jwt = newSession(Session(null, until))
                return Reply(200, mapOf("token" to jwt, "trial" to true, "duration_minutes" to trialMinutes))
            }
            method == "GET" && path == "/app/version" -> {
                val host = ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:${server.address.port}"
                return Reply(200, mapOf(
                    "version_code" to versionCode, "version_name" to versionName,
                    "force_update" to forceUpdate, "download_url" to "http://$host/app/download",
                ))
            }
            method == "GET" && path == "/app/download" -> return Reply(200, null, apk)
        }
        val session = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { sessions[it] }
        if (session == null || session.trialUntil?.isBefore(Instant.now()) == true) {
            return error(401, "unauthorized", "Сессия недействительна")
        }
        val account = session.account ?: trialAccount
        return when {
            method == "GET" && path == "/user" -> Reply(200, user(account))
            method == "GET" && path == "/devices" -> Reply(200, mapOf(
                "devices" to account.devices.values.map(::device), "max_devices" to account.maxDevices,
            ))
            method == "DELETE" && path.startsWith("/devices/") -> {
                val id = URLDecoder.decode(path.removePrefix("/devices/"), "UTF-8")
                if (account.devices.remove(id) == null) error(404, "not_found", "Устройство не найдено")
                else Reply(200, mapOf("deleted" to id))
            }
            method == "GET" && path == "/vpn/config" -> config(account, query(ex)["device_id"])
            else -> error(404, "not_found", "Нет такого метода")
        }
    }

    private fun config(account: Account, deviceId: String?): Reply {
        if (deviceId.isNullOrBlank()) return error(400, "bad_request", "Не указано устройство")
        if (account.expiresAt?.isBefore(Instant.now()) == true) {
            return error(402, "subscription_expired", "Подписка истекла")
        }
        val device = account.devices[deviceId] ?: run {
            if (account.devices.size >= account.maxDevices) {
                return error(403, "device_limit_reached", "Достигнут лимит устройств", mapOf(
                    "max_devices" to account.maxDevices, "active_devices" to account.devices.size,
                ))
            }
            Device(deviceId, "Android ${account.devices.size + 1}", Instant.now(), account.nextIndex++)
                .also { account.devices[deviceId] = it }
        }
        device.lastSeenAt = Instant.now()
        val config = """
            [Interface]
            PrivateKey = ${device.privateKey}
            Address = 10.8.0.${device.index}/32
            DNS = 10.8.0.1
            MTU = 1380

            [Peer]
            PublicKey = $serverPublicKey
            Endpoint = 127.0.0.1:51820
            AllowedIPs = 0.0.0.0/0
            PersistentKeepalive = 25
        """.trimIndent()
        return Reply(200, mapOf("protocol" to "wireguard", "config" to config))
    }

    private fun user(account: Account): Map<String, Any?> {
        val expires = account.expiresAt
        val status = if (expires == null || expires.isAfter(Instant.now())) "active" else "expired"
        return mapOf("name" to account.name, "subscription" to mapOf("status" to status, "expires_at" to expires?.toString()))
    }

    private fun device(d: Device) = mapOf(
        "device_id" to d.id, "name" to d.name, "last_seen_at" to d.lastSeenAt.toString(),
        "created_at" to d.createdAt.toString(), "upload_bytes" to 0, "download_bytes" to 0,
    )

    private fun newSession(session: Session): String =
        UUID.randomUUID().toString().also { sessions[it] = session }

    private fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    private fun respond(ex: HttpExchange, reply: Reply) {
        val bytes = reply.bytes ?: gson.toJson(reply.body).toByteArray()
        ex.responseHeaders.add("Content-Type", if (reply.bytes != null) "application/octet-stream" else "application/json")
        ex.sendResponseHeaders(reply.code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private companion object {
        val random = SecureRandom()
        fun key(): String = Base64.getEncoder().encodeToString(ByteArray(32).also { random.nextBytes(it) })
    }
}
