// Stand-in for Compose's Android view host androidx.compose.ui.viewinterop.AndroidView (Android-only;
// Compose desktop has none). It creates the View once, with the composition's activity as Context
// (the setContent stand-in provides the activity as LocalLifecycleOwner), adds it to that
// activity's window content while it is in the composition, and takes the layout space of
// `modifier`. The View is not drawn into the scene.
package androidx.compose.ui.viewinterop

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.LocalLifecycleOwner

@Composable
fun <T : View> AndroidView(
    factory: (Context) -> T,
    modifier: Modifier = Modifier,
) {
    val context = LocalLifecycleOwner.current as Context
    val view = remember { factory(context) }
    DisposableEffect(view) {
        val match = ViewGroup.LayoutParams.MATCH_PARENT
        (context as? Activity)?.addContentView(view, ViewGroup.LayoutParams(match, match))
        onDispose { (view.parent as? ViewGroup)?.removeView(view) }
    }
    Box(modifier)
}
