package com.zenvonia.blog

// 存储更新信息的数据类
data class UpdateInfo(
    val latestVersion: Int, // 最新版本号（整数）
    val versionName: String, // 版本名称（如 1.0.1）
    val updateLog: String, // 更新日志
    val downloadUrl: String, // 升级链接
    val isForce: Boolean // 是否强制更新（true=强制，false=可选）
)
