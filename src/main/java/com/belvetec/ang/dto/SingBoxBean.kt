/*
 * Models a sing-box style configuration as nested Kotlin data classes, with a root holding DNS,
 * experimental, inbound, log, outbound and route sections. Property names are written in
 * snake_case, so a serializer that uses property names as keys reads and writes those exact keys.
 * There is no logic beyond the members Kotlin generates for data classes, such as equals and copy.
 * RuleBean sits at the root because DnsBean.rules and RouteBean.rules both hold it, so one type
 * carries DNS-side and route-side fields.
 */
package com.belvetec.ang.dto

data class SingBoxBean(
    var dns: DnsBean?,
    var experimental: ExperimentalBean?,
    var inbounds: List<InboundBean>?,
    var log: LogBean?,
    var outbounds: List<OutboundBean>?,
    var route: RouteBean?
) {
    data class DnsBean(
        var rules: List<RuleBean>?,
        var servers: List<ServerBean>?
    ) {
        data class ServerBean(
            var address: String?,
            var detour: String?,
            var strategy: String?,
            var tag: String?
        )
    }

    data class ExperimentalBean(
        var cache_file: CacheFileBean?,
        var clash_api: ClashApiBean?
    ) {
        data class CacheFileBean(
            var enabled: Boolean?
        )

        data class ClashApiBean(
            var external_controller: String?
        )
    }

    data class InboundBean(
        var listen: String?,
        var listen_port: Int?,
        var sniff: Boolean?,
        var sniff_override_destination: Boolean?,
        var tag: String?,
        var type: String?
    )

    data class LogBean(
        var level: String?,
        var timestamp: Boolean?
    )

    /**
     * server and server_port are non-null with no defaults, so every outbound must supply them
     * when built. tag and type default to null and can be left out with named arguments. password,
     * up_mbps, down_mbps and tls are val, so they cannot be reassigned after construction, unlike
     * the other properties.
     */
    data class OutboundBean(
        var server: String,
        var server_port: Int,
        var tag: String? = null,
        var type: String? = null,
        val password: String?,
        var local_address: List<String>?,
        var mtu: Int?,
        var peer_public_key: String?,
        var private_key: String?,
        var reserved: List<Int>?,
        val up_mbps: Long?,
        val down_mbps: Long?,
        val tls: TlsBean?
    ) {
        /**
         * utls and reality are nested objects, and each has its own enabled flag next to the outer
         * TLS enabled flag.
         */
        data class TlsBean(
            var enabled: Boolean?,
            var server_name: String?,
            var insecure: Boolean?,
            var alpn: List<String>?,
            var utls: UtlsBean?,
            var reality: RealityBean?
        ) {
            data class UtlsBean(
                var enabled: Boolean?,
                var fingerprint: String?
            )

            data class RealityBean(
                var enabled: Boolean?,
                var public_key: String?,
                var short_id: String?
            )
        }
    }

    data class RouteBean(
        var rule_set: List<RuleSetBean>?,
        var rules: List<RuleBean>?
    ) {
        data class RuleSetBean(
            var download_detour: String?,
            var format: String?,
            var tag: String?,
            var type: String?,
            var url: String?
        )
    }

    /**
     * Because DNS rules and route rules share this type, fields that do not apply to a given
     * section stay null.
     */
    data class RuleBean(
        var ip_is_private: Boolean?,
        var outbound: String?,
        var port_range: List<String>?,
        var protocol: List<String>?,
        var rule_set: List<String>?,
        var disable_cache: Boolean?,
        var server: String?
    )
}
