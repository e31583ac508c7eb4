/*
 * Turns a list index into that item's content type via the given function.
 */
package com.belvetec.ang.ui.compose

internal class PerAppProxyScreenItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
