/*
 * Fetches one page of articles over the network, builds Article items from the JSON and reports
 * them, then clears the loading flag.
 */
package com.zenvonia.blog

import java.net.URL
import org.json.JSONObject

/**
 * 加载文章列表
 */
fun loadArticleList(page: Int, articles: (List<Article>) -> Unit, isLoading: (Boolean) -> Unit) {
    try {
        val url = URL("https://blog.example/?rest-api=article_list&api_key=YOUR_API_KEY&page=$page")
        val json = JSONObject(url.readText())
        val articlesArray = json.getJSONObject("data").getJSONArray("articles")
        val articleList = mutableListOf<Article>()
        for (i in 0 until articlesArray.length()) {
            val item = articlesArray.getJSONObject(i)
            // Tags are stripped by regex, so "<p>Hi</p>" gives "Hi"; the excerpt keeps at most 50
            // characters plus "...".
            val plainDesc = item.optString("description", "").replace(Regex("<[^>]*>"), "").trim()
            articleList.add(
                Article(
                    gid = item.getString("id"),
                    title = item.getString("title"),
                    date = item.getString("date"),
                    excerpt = "${plainDesc.take(50)}..."
                )
            )
        }
        // Skipped when any step throws, so an error delivers no list.
        articles(articleList)
    } catch (e: Exception) { e.printStackTrace() }
    isLoading(false)
}
