package com.belvetec.ang.dto

import java.util.UUID

/**
 * One row of the routing rules list: a rule set or a plain routing rule, with its on/off switch.
 * Every field has a default, so Gson fills what a JSON entry leaves out.
 */
data class RoutingRuleset(
    val id: String = UUID.randomUUID().toString(),
    val enabled: Boolean = true,
    val ruleSet: RuleSet? = null,
    val routingRule: RoutingRule? = null,
) {
    /** [domain] holds one domain a line. */
    data class RuleSet(val type: String = "", val outboundTag: String? = null, val domain: String? = null)

    /** [domain] holds one domain a line. */
    data class RoutingRule(val domain: String? = null)
}
