package com.belvetec.ang.handler

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.util.Collections
import java.util.Locale
import java.util.WeakHashMap

/**
 * The app's own language (a language tag, or "auto" for the system's), kept under pref_language
 * the way per-app locales work on Android: setting it makes it the default locale and recreates
 * the screens that took their context through [attach]; screens started later start in it.
 */
object AppLocaleManager {
    private const val PREF_LANGUAGE = "pref_language"
    /**
     * Weak keys, so a screen that never reports ON_DESTROY is not held in memory.
     */
    private val screens = Collections.newSetFromMap(WeakHashMap<Activity, Boolean>())

    fun setApplicationLanguage(language: String) {
        MmkvManager.encodeSettings(PREF_LANGUAGE, language)
        Locale.setDefault(localeOf(language))
        // Copied first, because each recreated screen passes through attach again and adds itself
        // to the set.
        val open = screens.toList()
        // Posted to the main thread, where recreate has to run; screens already finishing or
        // destroyed are skipped.
        Handler(Looper.getMainLooper()).post { open.filterNot { it.isFinishing || it.isDestroyed }.forEach { it.recreate() } }
    }

    /** For Activity.attachBaseContext: [base] in the stored language. */
    fun attach(activity: Activity, base: Context): Context {
        // Added before its lifecycle starts, since attachBaseContext runs first.
        screens += activity
        (activity as? LifecycleOwner)?.lifecycle?.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) screens -= activity
        })
        // A missing or null setting means the system language.
        val language = MmkvManager.decodeSettingsString(PREF_LANGUAGE, "auto") ?: "auto"
        val config = Configuration(base.resources.configuration).apply { setLocale(localeOf(language)) }
        return base.createConfigurationContext(config)
    }

    private fun localeOf(language: String): Locale =
        if (language == "auto") Resources.getSystem().configuration.locales[0] else Locale.forLanguageTag(language)
}
