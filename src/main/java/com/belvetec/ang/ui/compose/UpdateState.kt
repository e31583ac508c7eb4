/*
 * Steps of an update download that select what UpdateDialog displays.
 */
package com.belvetec.ang.ui.compose

enum class UpdateState {
    IDLE, DOWNLOADING, DOWNLOADED, ERROR
}
