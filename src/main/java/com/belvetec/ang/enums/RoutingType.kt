package com.belvetec.ang.enums

/** Routing presets, in the order of the preset_rulesets array (the preset dialog reports a position). */
enum class RoutingType {
    /** Split tunnel: local and Russian domains go direct, the rest through the tunnel. */
    WHITE,

    /** Everything through the tunnel except local names. */
    GLOBAL,
}
