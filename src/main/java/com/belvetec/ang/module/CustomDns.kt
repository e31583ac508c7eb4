/*
 * Formats each byte as two lowercase hex digits, joined by spaces.
 */
package com.belvetec.ang.module

fun ByteArray.toHex(): String {
    return joinToString(" ") { String.format("%02x", it) }
}
