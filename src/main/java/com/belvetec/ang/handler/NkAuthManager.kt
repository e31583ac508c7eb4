/*
 * Keeps the sign-in state in MmkvManager's settings store: a JWT, the user as Gson JSON, a trial
 * flag, and a trial end time in epoch milliseconds. Full and trial sign-ins write the same token
 * key. Logout blanks all four keys instead of removing them, so the readers treat an empty value
 * as absent.
 */
package com.belvetec.ang.handler

import com.google.gson.Gson
import com.belvetec.ang.network.UserInfo

object NkAuthManager {
    private const val KEY_JWT = "nk_jwt_token"
    private const val KEY_USER = "nk_user_info"
    private const val KEY_TRIAL = "nk_is_trial"
    private const val KEY_TRIAL_ENDS_AT = "nk_trial_ends_at"
    private val gson = Gson()

    fun saveAuth(jwt: String, user: UserInfo) {
        MmkvManager.encodeSettings(KEY_JWT, jwt)
        MmkvManager.encodeSettings(KEY_USER, gson.toJson(user))
        MmkvManager.encodeSettings(KEY_TRIAL, "false")
    }

    fun saveTrialAuth(jwt: String, durationMinutes: Int) {
        MmkvManager.encodeSettings(KEY_JWT, jwt)
        MmkvManager.encodeSettings(KEY_USER, "")
        MmkvManager.encodeSettings(KEY_TRIAL, "true")
        // The Int minutes are multiplied by a Long, so the product is computed in Long and cannot
        // overflow Int; for example, 30 minutes adds 1,800,000 ms.
        MmkvManager.encodeSettings(KEY_TRIAL_ENDS_AT, (System.currentTimeMillis() + durationMinutes * 60_000L).toString())
    }

    /** The seconds left of the stored trial grant, counted from when it was saved; 0 when none. */
    fun trialSecondsLeft(): Int {
        val endsAt = MmkvManager.decodeSettingsString(KEY_TRIAL_ENDS_AT)?.toLongOrNull() ?: return 0
        // Adding 999 before dividing rounds partial seconds up, so 1,500 ms left gives 2 seconds;
        // a past end time goes negative and is clamped to 0.
        return ((endsAt - System.currentTimeMillis() + 999) / 1000).coerceAtLeast(0).toInt()
    }

    fun isTrial(): Boolean {
        return MmkvManager.decodeSettingsString(KEY_TRIAL) == "true"
    }

    fun getJwt(): String? {
        return MmkvManager.decodeSettingsString(KEY_JWT)
    }

    fun getUser(): UserInfo? {
        val json = MmkvManager.decodeSettingsString(KEY_USER) ?: return null
        // Unreadable JSON yields null instead of throwing.
        return runCatching { gson.fromJson(json, UserInfo::class.java) }.getOrNull()
    }

    fun isLoggedIn(): Boolean {
        val token = getJwt()
        // An empty token, as written by logout, counts as logged out.
        return !token.isNullOrEmpty()
    }

    fun logout() {
        MmkvManager.encodeSettings(KEY_JWT, "")
        MmkvManager.encodeSettings(KEY_USER, "")
        MmkvManager.encodeSettings(KEY_TRIAL, "false")
        MmkvManager.encodeSettings(KEY_TRIAL_ENDS_AT, "")
    }
}
