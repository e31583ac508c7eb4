// Stand-in for Compose's Android-only resource calls (stringResource, stringArrayResource,
// painterResource by id): they read the activity's real Resources, which setContent provides.
package androidx.compose.ui.res

import android.content.res.Resources
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import org.jetbrains.skia.Image

val LocalAndroidResources = staticCompositionLocalOf<Resources> { error("No Android Resources: use setContent") }

@Composable
fun stringResource(id: Int): String = LocalAndroidResources.current.getString(id)

@Composable
fun stringResource(id: Int, vararg formatArgs: Any): String = LocalAndroidResources.current.getString(id, *formatArgs)

@Composable
fun stringArrayResource(id: Int): Array<String> = LocalAndroidResources.current.getStringArray(id)

/** Decodes the drawable's PNG bytes with Skia. */
@Composable
fun painterResource(id: Int): Painter {
    val resources = LocalAndroidResources.current
    return remember(id) {
        // Only encoded bitmaps decode here; the real call also loads vector drawables.
        val bytes = resources.openRawResource(id).use { it.readBytes() }
        BitmapPainter(Image.makeFromEncoded(bytes).toComposeImageBitmap())
    }
}
