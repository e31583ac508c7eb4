/*
 * Draws a Material top app bar with a back button and caller-supplied actions. While a job runs,
 * an indeterminate progress line shows under it. It holds no state, so the caller owns the loading
 * flag and the back handling.
 */
package com.belvetec.ang.compose

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.belvetec.ang.R

/** Top bar of the settings-style screens: back arrow, title, optional actions and a busy bar. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppTopBar(
    title: String,
    onBackClick: () -> Unit,
    isLoading: Boolean = false,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // The Column stacks the bar above the progress line, so the line adds height under the bar
    // only while it shows.
    Column {
        TopAppBar(
            title = { Text(title) },
            navigationIcon = {
                IconButton(onClick = onBackClick) {
                    // The label comes from resources, so screen readers announce the button in the
                    // current locale.
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.menu_item_back))
                }
            },
            actions = actions,
        )
        // Without a progress value the line runs indeterminate, which fits work of unknown length.
        if (isLoading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }
}
