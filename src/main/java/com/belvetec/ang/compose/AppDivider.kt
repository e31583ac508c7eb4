package com.belvetec.ang.compose

import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** A thin horizontal line between list rows. */
@Composable
fun AppDivider(modifier: Modifier = Modifier) {
    // The caller's modifier goes on the line itself, for padding or insets.
    HorizontalDivider(modifier = modifier)
}
