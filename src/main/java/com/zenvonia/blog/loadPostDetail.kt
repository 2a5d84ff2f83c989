/*
 * Fetches an article by gid and reports its title and HTML content; any exception instead reports
 * a fixed message as content.
 */
package com.zenvonia.blog

import java.net.URL
import org.json.JSONObject

/**
 * 加载文章详情
 */
fun loadPostDetail(gid: String, title: (String) -> Unit, contentHtml: (String) -> Unit) {
    try {
        val url = URL("https://blog.example/?rest-api=article_detail&api_key=YOUR_API_KEY&id=$gid")
        val json = JSONObject(url.readText())
        val article = json.getJSONObject("data").getJSONObject("article")
        title(article.getString("title"))
        // If this throws, the title has already been reported.
        contentHtml(article.getString("content"))
    } catch (e: Exception) {
        contentHtml("加载失败")
    }
}
