/*
 * Delegates to EMSGetter's FTP status fetch with secure set to false.
 */
package com.belvetec.ang.handler

internal suspend fun fetchStatusFileFtpPlain(): String? = EMSGetter.fetchStatusFileFtp(false)
