/*
 * Shows a given version string centered in small, muted text across the screen width.
 */
package com.belvetec.ang.compose

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** The version line at the foot of a screen. */
@Composable
fun VersionInfoBlock(versionText: String) {
    // fillMaxWidth comes before padding, so the 16 dp sits inside the full width and the centered
    // text keeps clear of both edges.
    Text(
        text = versionText,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(16.dp),
    )
}
