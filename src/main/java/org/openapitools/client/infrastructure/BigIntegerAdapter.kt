/*
 * Moshi adapter carrying BigInteger as a decimal JSON string; non-numeric input throws
 * NumberFormatException.
 */
package org.openapitools.client.infrastructure

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

class BigIntegerAdapter {
    @ToJson
    fun toJson(value: java.math.BigInteger): String = value.toString()

    @FromJson
    fun fromJson(value: String): java.math.BigInteger = java.math.BigInteger(value)
}
