/*
 * Draws the article at index with a click handler that passes its gid.
 */
package com.zenvonia.blog

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
private fun LazyItemScope.ArticleListItemContent(
    index: Int,
    items: List<Article>,
    onArticleClick: (String) -> Unit
) {
    val article = items[index]
    // Keyed on both, so recomposition reuses the lambda until either one changes.
    val onClick = remember(onArticleClick, article) {
        { onArticleClick(article.gid) }
    }
    ArticleItem(article, onClick)
}
