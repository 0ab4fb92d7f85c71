package com.lanromex.consola.ui

// Mirrors LazyListScope.items' index-based key lookup.
class SessionItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * An index outside items throws; the key function must return distinct values per item.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
