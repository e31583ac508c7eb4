package com.belvetec.ang.ui.compose

/** Default LazyListScope.items `contentType`: no content type for any item. */
internal object DevicesScreenDefaultContentType : (Any?) -> Any? {
    /**
     * Returning null for every item gives all rows one shared, untyped content type.
     */
    override fun invoke(item: Any?) = null
}
