/*
 * Shows a scrollable list of strings in a dialog with no buttons and reports which row was tapped.
 * The dialog never closes itself, so the caller must stop showing it from onItemSelected or
 * onDismiss.
 */
package com.belvetec.ang.compose

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A dialog listing [items]; a tap reports the position and text. With [showSelection] each row
 * has a radio button, checked on [selectedValue].
 */
@Composable
fun SelectListDialog(
    title: String,
    items: List<String>,
    onItemSelected: (Int, String) -> Unit,
    onDismiss: () -> Unit,
    selectedValue: String? = null,
    showSelection: Boolean = false,
) {
    // confirmButton is empty, so the dialog can be left only by tapping a row, tapping outside, or
    // pressing Back, which calls onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        title = { Text(title) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Rows are tied to items by index, so when two items have the same text, the index
                // still tells them apart.
                items.forEachIndexed { index, item ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onItemSelected(index, item) }
                            .padding(vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The check compares text, so every row equal to selectedValue is checked,
                        // and none is when it is null or absent. onClick is null because the row
                        // itself takes the tap.
                        if (showSelection) RadioButton(selected = item == selectedValue, onClick = null)
                        Text(item, Modifier.padding(start = 8.dp))
                    }
                }
            }
        },
    )
}
