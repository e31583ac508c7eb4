/*
 * Delegates to EMSGetter's FTP status fetch with secure set to true.
 */
package com.belvetec.ang.handler

internal suspend fun fetchStatusFileFtpSecure(): String? = EMSGetter.fetchStatusFileFtp(true)
