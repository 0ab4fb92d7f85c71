package com.lanromex.consola.ui

// Mirrors LazyListScope.items' default contentType: { null }.
object SessionItemsDefaultContentType : (Any?) -> Nothing? {
    /**
     * Every item maps to the same null type, so all rows may reuse each other's compositions.
     */
    override fun invoke(item: Any?): Nothing? = null
}
