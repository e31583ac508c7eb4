package com.belvetec.ang.ui.base

import android.app.Application
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** A view model that holds the app, a busy flag for its screen, and shows toasts. */
open class BaseViewModel(application: Application) : AndroidViewModel(application) {
    protected val app: Application get() = getApplication()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /** Runs [block] in the view model's scope with [isLoading] raised until it ends. */
    protected fun launchLoading(block: suspend CoroutineScope.() -> Unit): Job = viewModelScope.launch {
        _isLoading.value = true
        try {
            block()
        } finally {
            _isLoading.value = false
        }
    }

    protected fun toast(@StringRes resId: Int) = show(resId, Toast.LENGTH_SHORT)

    protected fun toastError(@StringRes resId: Int) = show(resId, Toast.LENGTH_LONG)

    protected fun toastSuccess(@StringRes resId: Int) = show(resId, Toast.LENGTH_SHORT)

    private fun show(resId: Int, duration: Int) {
        viewModelScope.launch(Dispatchers.Main.immediate) { Toast.makeText(app, resId, duration).show() }
    }
}
