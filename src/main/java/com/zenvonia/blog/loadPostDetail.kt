package com.zenvonia.blog

import androidx.compose.runtime.MutableState
import java.net.URL
import org.json.JSONObject

/**
 * 加载文章详情
 */
private fun loadPostDetail(gid: String, title: MutableState<String>, contentHtml: MutableState<String>) {
    try {
        val url = URL("https://blog.example/?rest-api=article_detail&api_key=YOUR_API_KEY&id=$gid")
        val json = JSONObject(url.readText())
        val article = json.getJSONObject("data").getJSONObject("article")
        title.value = article.getString("title")
        contentHtml.value = article.getString("content")
    } catch (e: Exception) {
        // Only content gets the failure text; a title already set, or the previous one, stays.
        contentHtml.value = "加载失败"
    }
}
