/*
 * Moshi adapter carrying BigDecimal as a JSON string; toPlainString writes 1E+3 as "1000", never
 * exponent form.
 */
package org.openapitools.client.infrastructure

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

class BigDecimalAdapter {
    @ToJson
    fun toJson(value: java.math.BigDecimal): String = value.toPlainString()

    @FromJson
    fun fromJson(value: String): java.math.BigDecimal = java.math.BigDecimal(value)
}
