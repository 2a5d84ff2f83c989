/*
 * Turns a per-article key function into a key lookup by index.
 */
package com.zenvonia.blog

private class ItemKeyAt(
    private val key: (Article) -> Any,
    private val items: List<Article>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
