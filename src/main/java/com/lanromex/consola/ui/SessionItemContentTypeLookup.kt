package com.lanromex.consola.ui

// Mirrors LazyListScope.items' index-based content type lookup.
class SessionItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws; rows with equal content types can share recycled
     * compositions.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
