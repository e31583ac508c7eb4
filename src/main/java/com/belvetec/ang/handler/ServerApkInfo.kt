/*
 * Holds a server APK's file hash, its file name and its version code.
 */
package com.belvetec.ang.handler

data class ServerApkInfo(
    val fileHash: String,
    val filename: String,
    val versionCode: Long
)
