/*
 * Plain record for one blog post: gid, title, date and excerpt strings.
 */
package com.zenvonia.blog

data class Article(
    val gid: String,
    val title: String,
    val date: String,
    val excerpt: String
)
