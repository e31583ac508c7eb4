/*
 * Displays text-field content in upper case while leaving the stored value unchanged. Cursor and
 * selection offsets are mapped one to one between the two.
 */
package com.belvetec.ang.ui.compose

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

internal object UppercaseVisualTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString) =
        TransformedText(AnnotatedString(text.text.uppercase()), OffsetMapping.Identity)
}
