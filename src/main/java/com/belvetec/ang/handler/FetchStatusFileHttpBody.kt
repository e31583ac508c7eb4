/*
 * Fetches the status file through a connection from HttpUtil.createProxyConnection on proxyPort,
 * copies the body into a temp file and returns its trimmed UTF-8 text. A null connection, any
 * status other than 200, or any exception after the temp file exists yields null. The connection
 * is disconnected and the temp file is deleted on every path.
 */
package com.belvetec.ang.handler

import com.belvetec.ang.util.HttpUtil
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection

internal fun fetchStatusFileHttpBody(proxyPort: Int): String? {
    val tempFile = File.createTempFile("ems_status_temp_", ".tmp")
    try {
        val url = "https://status.example/emst"

        val connection =
            HttpUtil.createProxyConnection(url, proxyPort, 15_000, 15_000, true)
                ?: return null

        try {
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                FileOutputStream(tempFile).use { output ->
                    connection.inputStream.copyTo(output)
                }
                return tempFile.readText(Charsets.UTF_8).trim()
            }
            return null
        } catch (e: Exception) {
            return null
        } finally {
            connection.disconnect()
        }
    } catch (e: Exception) {
        return null
    } finally {
        tempFile.delete()
    }
}
