package com.belvetec.ang.handler

import com.belvetec.ang.dto.ProfileItem
import com.belvetec.ang.enums.EConfigType
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID

/** Turns imported text into stored server profiles. */
object AngConfigManager {
    private const val WIREGUARD_SCHEME = "wireguard://"

    /**
     * Stores the profiles [content] describes under the group [subId] and returns the number of
     * profiles stored and of subscription groups filled (1, or 0 when nothing was stored).
     *
     * The content is a WireGuard config text (one [EConfigType.CUSTOM] profile), or WireGuard share
     * links `wireguard://privateKey@host:port?publickey=..&address=..&mtu=..&presharedkey=..#remarks`,
     * one a line; either may come base64-encoded as a whole. Other lines are skipped. Unless
     * [append] is set, the profiles stored under [subId] before are dropped.
     */
    fun importBatchConfig(content: String?, subId: String, append: Boolean): Pair<Int, Int> {
        // Null counts as empty text; an empty result stores nothing.
        val text = decodeBase64(content.orEmpty().trim())
        // A config text gives exactly one profile, whatever number of sections it has.
        val profiles = if (text.contains("[Interface]", ignoreCase = true)) {
            listOf(parseWireGuardConf(text))
        } else {
            text.lines().mapNotNull { parseWireGuardLink(it.trim()) }
        }
        // The group is cleared even when nothing was parsed.
        if (!append) MmkvManager.removeServerList(subId)
        // Each profile gets a fresh 32-character hex id, so importing the same links again adds
        // new profiles rather than replacing them.
        profiles.forEach { MmkvManager.encodeServerConfig(UUID.randomUUID().toString().replace("-", ""), it, subId) }
        return profiles.size to if (profiles.isEmpty()) 0 else 1
    }

    /** The text base64 decodes to, or the text itself when it is plain links/config or not base64. */
    private fun decodeBase64(text: String): String {
        // Base64 text has neither marker, so text with either is taken as plain.
        if (text.contains("://") || text.contains("[Interface]", ignoreCase = true)) return text
        val compact = text.filterNot { it.isWhitespace() }.trimEnd('=')
        // Padding is stripped and restored, e.g. 10 characters get two "=" to reach 12; line
        // breaks inside the encoding are dropped first.
        val padded = compact + "=".repeat((4 - compact.length % 4) % 4)
        // Standard alphabet first, then URL-safe; if both fail, the text comes back unchanged.
        return runCatching { String(Base64.getDecoder().decode(padded)) }
            .recoverCatching { String(Base64.getUrlDecoder().decode(padded)) }
            .getOrDefault(text)
    }

    /** A percent-decoded link part; a literal "+" stays "+" (base64 keys carry it). */
    private fun unescape(s: String): String =
        runCatching { URLDecoder.decode(s.replace("+", "%2B"), "UTF-8") }.getOrDefault(s)

    /** "host:port" or "[v6]:port" as host and port, or null without a numeric port. */
    private fun splitHostPort(s: String): Pair<String, String>? {
        // The last colon, so IPv6 colons stay in the host: "[2001:db8::1]:51820" gives 2001:db8::1
        // and 51820.
        val colon = s.lastIndexOf(':')
        // A colon at 0 means no host.
        if (colon <= 0) return null
        // The port is rebuilt from the number, so "051820" becomes "51820".
        val port = s.substring(colon + 1).trim().toIntOrNull() ?: return null
        return s.substring(0, colon).trim().removePrefix("[").removeSuffix("]") to port.toString()
    }

    private fun parseWireGuardLink(line: String): ProfileItem? {
        if (!line.startsWith(WIREGUARD_SCHEME, ignoreCase = true)) return null
        val body = line.substring(WIREGUARD_SCHEME.length)
        // The fragment is split off first, so "?" or "@" inside the remarks do not disturb the
        // rest.
        val remarks = unescape(body.substringAfter('#', "")).ifBlank { null }
        val beforeFragment = body.substringBefore('#')
        val query = beforeFragment.substringAfter('?', "")
        val authority = beforeFragment.substringBefore('?').trimEnd('/')
        val at = authority.lastIndexOf('@')
        // Nothing before "@" means no key.
        if (at <= 0) return null
        val (host, port) = splitHostPort(authority.substring(at + 1)) ?: return null
        // Parts without "=" are dropped; names match case-insensitively and a repeated name keeps
        // its last value.
        val params = query.split('&').filter { '=' in it }
            .associate { unescape(it.substringBefore('=')).lowercase() to unescape(it.substringAfter('=')) }
        return ProfileItem(
            configType = EConfigType.WIREGUARD,
            remarks = remarks,
            server = host,
            serverPort = port,
            secretKey = unescape(authority.substring(0, at)),
            localAddress = params["address"],
            mtu = params["mtu"]?.toIntOrNull(),
            publicKey = params["publickey"],
            preSharedKey = params["presharedkey"],
        )
    }

    /** The fields of a WireGuard config text ([Interface]/[Peer] key = value lines). */
    fun parseWireGuardConf(text: String): ProfileItem {
        val values = mutableMapOf<String, String>()
        var section = ""
        for (raw in text.lines()) {
            val line = raw.trim()
            // Only the first "=" splits, so base64 padding stays in the value. Keys before any
            // section get no prefix, and a repeated key keeps its last value.
            when {
                // Only whole-line comments are skipped; text after a value stays part of it.
                line.isEmpty() || line.startsWith("#") -> continue
                // The lowercased header prefixes later keys, e.g. Endpoint under [Peer] becomes
                // "[peer]endpoint".
                line.startsWith("[") -> section = line.lowercase()
                '=' in line -> values["$section${line.substringBefore('=').trim().lowercase()}"] = line.substringAfter('=').trim()
            }
        }
        // An endpoint without a numeric port leaves both server and port null.
        val endpoint = values["[peer]endpoint"]?.let { splitHostPort(it) }
        return ProfileItem(
            configType = EConfigType.CUSTOM,
            server = endpoint?.first,
            serverPort = endpoint?.second,
            secretKey = values["[interface]privatekey"],
            localAddress = values["[interface]address"],
            mtu = values["[interface]mtu"]?.toIntOrNull(),
            publicKey = values["[peer]publickey"],
            preSharedKey = values["[peer]presharedkey"],
        )
    }
}
