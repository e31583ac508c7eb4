// Stand-in for androidx.core.net's String.toUri() (Android-only AAR).
package androidx.core.net

import android.net.Uri

fun String.toUri(): Uri = Uri.parse(this)
