/*
 * Holds one notice's id, visibility, text, time, optional link and marquee flag.
 */
package com.zenvonia.blog

data class NoticeInfo(
    val id: String,
    val show: Boolean,
    val title: String,
    val content: String,
    val time: String,
    val linkShow: Boolean,
    val linkText: String,
    val linkUrl: String,
    val marquee: Boolean
)
