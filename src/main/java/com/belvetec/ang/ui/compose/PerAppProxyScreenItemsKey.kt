/*
 * Turns a list index into that item's key via the given function.
 */
package com.belvetec.ang.ui.compose

internal class PerAppProxyScreenItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
