/*
 * Chooses a flag emoji for a server remark by finding the first known country name in it.
 * Hand-written aliases are checked before names built from the platform's ISO country list. The
 * matched two-letter code becomes a pair of regional indicator symbols, and a remark with no match
 * gets a globe.
 */
package com.belvetec.ang.util

import java.util.Locale

object NodeFlagResolver {
    /**
     * Order decides ties: any matching alias wins over a localized name. For "JP", J is 9 past A,
     * giving 0x1F1EF, and P gives 0x1F1F5.
     */
    fun flagFor(remark: String): String {
        return countryNames.firstOrNull { it.matches(remark) }?.let { (code) ->
            flagForCode(code)
        } ?: "🌐"
    }

    /**
     * Being lazy, this is first read only after object initialization, so aliases, declared below,
     * is already set. Length sorting applies only within the localized part.
     */
    private val countryNames by lazy {
        aliases + localizedNames
    }

    /**
     * Latin codes such as "US" match only as whole words, so "BUS" gives no US flag.
     */
    private val aliases = listOf(
        CountryName("TW", "台湾"), CountryName("TW", "台灣"), CountryName("TW", "臺灣"),
        CountryName("HK", "香港"), CountryName("HK", "港区"), CountryName("HK", "港區"),
        CountryName("MO", "澳门"), CountryName("MO", "澳門"),
        CountryName("US", "美国"), CountryName("US", "美國"), CountryName("US", "美区"),
        CountryName("US", "美區"), CountryName("US", "美西"), CountryName("US", "美东"),
        CountryName("US", "美東"),
        CountryName("JP", "日本"), CountryName("JP", "日区"), CountryName("JP", "日區"),
        CountryName("SG", "新加坡"), CountryName("SG", "狮城"), CountryName("SG", "獅城"),
        CountryName("KR", "韩国"), CountryName("KR", "韓國"),
        CountryName("GB", "英国"), CountryName("GB", "英國"),
        CountryName("DE", "德国"), CountryName("DE", "德國"),
        CountryName("FR", "法国"), CountryName("FR", "法國"),
        CountryName("CA", "加拿大"), CountryName("AU", "澳大利亚"),
        CountryName("RU", "俄罗斯"), CountryName("RU", "俄羅斯"),
        CountryName("CN", "中国"), CountryName("CN", "中國"),
        CountryName("TW", "TAIWAN"), CountryName("HK", "HONG KONG"),
        CountryName("HK", "HONGKONG"), CountryName("US", "USA"), CountryName("US", "US"),
        CountryName("JP", "JP"), CountryName("SG", "SG"), CountryName("KR", "KR"),
        CountryName("GB", "UK"), CountryName("GB", "GB"), CountryName("DE", "DE"),
        CountryName("FR", "FR"), CountryName("CA", "CA"), CountryName("AU", "AU"),
        CountryName("RU", "RU"), CountryName("TW", "TW"), CountryName("HK", "HK"),
        CountryName("CN", "CN")
    )

    // Longest names first so that more specific names win.
    private val localizedNames by lazy {
        // Each region contributes its Simplified Chinese and English display names, and names
        // shorter than two characters or equal to the code are dropped.
        Locale.getISOCountries().flatMap { code ->
            val country = Locale.Builder().setRegion(code).build()
            listOf(
                CountryName(code, country.getDisplayCountry(Locale.SIMPLIFIED_CHINESE)),
                CountryName(code, country.getDisplayCountry(Locale.ENGLISH))
            )
        }.filter { it.name.length >= 2 && it.name != it.code }
            .sortedByDescending { it.name.length }
    }

    // Maps each letter of the code to its regional indicator symbol.
    private fun flagForCode(code: String): String =
        code.map { Character.toChars(0x1F1E6 + (it.code - 'A'.code)).let(::String) }
            .joinToString("")

    /**
     * The matcher is compiled once when an entry is built, not once per lookup.
     */
    private data class CountryName(val code: String, val name: String) {
        // ASCII names only match as whole words; others match as substrings.
        private val latinMatcher = name
            .takeIf { token -> token.none { it.code > 0x7F } }
            ?.let { token ->
                Regex("(?<![A-Za-z])${Regex.escape(token)}(?![A-Za-z])", RegexOption.IGNORE_CASE)
            }

        // For "HK", the remarks "HK-01" and "hk01" match because digits and hyphens count as
        // boundaries, while "HKG" does not. A name with any non-ASCII character, such as "日本",
        // uses a plain substring test instead.
        fun matches(remark: String): Boolean =
            latinMatcher?.containsMatchIn(remark) ?: remark.contains(name, ignoreCase = true)
    }
}
