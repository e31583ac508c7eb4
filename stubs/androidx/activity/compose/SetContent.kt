// Stand-in for androidx.activity.compose.setContent (Android-only AAR): runs the composition
// headlessly in a Compose-desktop ImageComposeScene kept per Activity, with the activity as
// lifecycle and view-model owner and its Resources for stringResource/painterResource.
package androidx.activity.compose

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.res.LocalAndroidResources
import androidx.compose.ui.unit.Density
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import java.util.WeakHashMap

object HeadlessCompose {
    /** Tests may redirect setContent into e.g. a ComposeUiTest's setContent. */
    @JvmStatic var hook: ((@Composable () -> Unit) -> Unit)? = null
    val scenes = WeakHashMap<Activity, ImageComposeScene>()
}

fun Activity.setContent(content: @Composable () -> Unit) {
    val activity = this
    val wrapped: @Composable () -> Unit = {
        CompositionLocalProvider(
            LocalLifecycleOwner provides activity as LifecycleOwner,
            LocalViewModelStoreOwner provides activity as ViewModelStoreOwner,
            LocalAndroidResources provides activity.resources,
        ) { content() }
    }
    // Unlike the real call, nothing reaches the window; with a hook set, no scene is made.
    HeadlessCompose.hook?.let { it(wrapped); return }
    HeadlessCompose.scenes.remove(this)?.close()
    val scene = ImageComposeScene(width = 480, height = 800, density = Density(1f), content = wrapped)
    scene.render()
    HeadlessCompose.scenes[this] = scene
}
