/*
 * Carries the allowed and active device counts as an exception with a fixed message.
 */
package com.belvetec.ang.network

class DeviceLimitException(
    val maxDevices: Int,
    val activeDevices: Int
) : Exception("device_limit_reached")
