// Stand-in for androidx.activity.ComponentActivity (an Android-only AAR): an android.app.Activity
// that is a LifecycleOwner and ViewModelStoreOwner with a default view-model factory, moves its
// lifecycle in the Activity callbacks and hands activity results to launchers from
// registerForActivityResult.
package androidx.activity

import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.reflect.KClass

open class ComponentActivity : android.app.Activity(), LifecycleOwner, ViewModelStoreOwner,
    HasDefaultViewModelProviderFactory {
    private val registry = LifecycleRegistry.createUnsafe(this)
    override val lifecycle: Lifecycle get() = registry
    override val viewModelStore = ViewModelStore()
    override val defaultViewModelProviderFactory: ViewModelProvider.Factory = ActivityViewModelFactory(this)
    private val launchers = mutableListOf<(Int, Int, Intent?) -> Boolean>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onStart() {
        super.onStart()
        registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onResume() {
        super.onResume()
        registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onPause() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        super.onPause()
    }

    override fun onStop() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        super.onStop()
    }

    override fun onDestroy() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        if (!isChangingConfigurations) viewModelStore.clear()
        super.onDestroy()
    }

    fun <I, O> registerForActivityResult(
        contract: ActivityResultContract<I, O>,
        callback: ActivityResultCallback<O>,
    ): ActivityResultLauncher<I> {
        // Request codes here are 0x1000 plus the launcher's index. The real ComponentActivity
        // hands codes out through its ActivityResultRegistry and throws if a launcher is
        // registered once the lifecycle is STARTED; this stub has no such check.
        val requestCode = 0x1000 + launchers.size
        launchers += { code, resultCode, data ->
            if (code == requestCode) callback.onActivityResult(contract.parseResult(resultCode, data))
            code == requestCode
        }
        return object : ActivityResultLauncher<I>() {
            override fun launch(input: I) {
                @Suppress("DEPRECATION")
                startActivityForResult(contract.createIntent(this@ComponentActivity, input), requestCode)
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (launchers.none { it(requestCode, resultCode, data) }) {
            @Suppress("DEPRECATION")
            super.onActivityResult(requestCode, resultCode, data)
        }
    }
}

/** As a device's default factory: an AndroidViewModel gets the Application, others the no-argument constructor. */
private class ActivityViewModelFactory(private val activity: android.app.Activity) : ViewModelProvider.Factory {
    /**
     * The real default factory is a SavedStateViewModelFactory, which can also build view models
     * that take a SavedStateHandle. This stub only calls an (Application) or a no-argument
     * constructor.
     */
    override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T {
        val type = modelClass.java
        return if (AndroidViewModel::class.java.isAssignableFrom(type)) {
            type.getConstructor(android.app.Application::class.java).newInstance(activity.application)
        } else {
            type.getDeclaredConstructor().newInstance()
        }
    }
}

inline fun <reified VM : ViewModel> ComponentActivity.viewModels(): Lazy<VM> = lazy {
    ViewModelProvider.create(this)[VM::class]
}
