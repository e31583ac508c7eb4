package com.belvetec.ang.ui.compose

/** Default content type of the app list items: every item gets null. */
internal object PerAppProxyScreenItemsDefaultContentType : (Any?) -> Any? {
    /**
     * Returning null puts every row under one shared content type, so any composed row can be
     * reused for any app.
     */
    override fun invoke(item: Any?) = null
}
