/*
 * Builds the per-app proxy view model, handing it the context the factory was given.
 */
package com.belvetec.ang.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.reflect.KClass

class WeltavexPerAppProxyViewModelFactory(private val context: Context) : ViewModelProvider.Factory {
    /**
     * The KClass form forwards to the Class form and ignores the extras.
     */
    override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T = create(modelClass.java)

    @Suppress("UNCHECKED_CAST")
    fun <T : ViewModel> create(modelClass: Class<T>): T {
        // A class the view model is assignable to gets a new instance; any other class throws.
        if (modelClass.isAssignableFrom(WeltavexPerAppProxyViewModel::class.java)) {
            return WeltavexPerAppProxyViewModel(context) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
