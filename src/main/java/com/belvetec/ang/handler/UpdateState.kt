/*
 * Update states are Progress, Complete with a typed result, or Error. Because Progress and Error
 * extend UpdateState<Nothing>, they fit any UpdateState<T>.
 */
package com.belvetec.ang.handler

sealed class UpdateState<out T> {
    data class Progress(
        val message: String,
        val percentage: Int
    ) : UpdateState<Nothing>()

    data class Complete<T>(
        val result: T
    ) : UpdateState<T>()

    data class Error(
        val message: String
    ) : UpdateState<Nothing>()
}
