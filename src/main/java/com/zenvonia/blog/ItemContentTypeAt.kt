/*
 * Adapts a per-article content-type function into an index-based lookup over items.
 */
package com.zenvonia.blog

private class ItemContentTypeAt(
    private val contentType: (Article) -> Any?,
    private val items: List<Article>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
