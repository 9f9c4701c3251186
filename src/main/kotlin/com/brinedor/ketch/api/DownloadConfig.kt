package com.brinedor.ketch.api

import kotlinx.serialization.Serializable

/** Engine settings: [maxConcurrentDownloads] tasks transfer at once, the others wait queued. */
@Serializable
public data class DownloadConfig(val maxConcurrentDownloads: Int = 3)
