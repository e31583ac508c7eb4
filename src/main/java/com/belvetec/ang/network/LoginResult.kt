/*
 * A token and user pair, the same inputs that NkAuthManager.saveAuth stores.
 */
package com.belvetec.ang.network

data class LoginResult(
    val token: String,
    val user: UserInfo
)
