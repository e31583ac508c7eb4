/*
 * Downloads the remote file /emst over FTP, or over FTPS when secure is set, into a temp file and
 * returns its trimmed UTF-8 text. It returns null on a failed login, a failed transfer or an
 * IOException. Connecting, the optional secure setup, login and the transfer settings all run in
 * that order before retrieveFile. The finally block logs out and disconnects only while still
 * connected.
 */
package com.belvetec.ang.handler

import ftp.FtpClient
import ftp.FtpsClient
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

internal fun fetchStatusFileFtpBody(secure: Boolean): String? {
    val client = if (secure) FtpsClient() else FtpClient()
    var result: String? = null
    var tempFile: File? = null

    try {
        client.connectTimeout = 15_000
        client.dataTimeout = 15_000

        if (secure) {
            // The cast holds because client was built as an FtpsClient exactly when secure is
            // true.
            val ftps = client as FtpsClient
            ftps.connect(21)
            ftps.setupSecureControl()
            ftps.setupSecureData()
        } else {
            client.connect(21)
        }

        if (!client.login()) {
            return null
        }

        client.enterLocalPassiveMode()
        client.fileType = 2
        client.passiveHost = null
        client.restartOffset = -1

        tempFile = File.createTempFile("ems_status_temp_", ".tmp")
        tempFile.deleteOnExit()

        val retrieved =
            if (secure) {
                FileOutputStream(tempFile).use { (client as FtpsClient).retrieveFile("/emst", it) }
            } else {
                FileOutputStream(tempFile).use { client.retrieveFile("/emst", it) }
            }

        // Returning here still runs finally, so the file is deleted twice, which is harmless.
        if (!retrieved) {
            tempFile.delete()
            return null
        }

        result = tempFile.readText(Charsets.UTF_8).trim()
    } catch (e: IOException) {
        // A failed transfer leaves the result unset
    } finally {
        // The temp file is read at most once, so it goes on every path.
        tempFile?.delete()
        try {
            if (client.isConnected) {
                client.logout()
                client.disconnect()
            }
        } catch (e: IOException) {
            // Errors while closing the connection are ignored
        }
    }

    return result
}
