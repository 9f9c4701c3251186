package com.brinedor.ketch.api

import kotlinx.serialization.Serializable

/**
 * What a URL serves.
 *
 * @param totalBytes The size, or -1 when the server does not tell it.
 * @param supportsRanges Whether the server serves byte ranges.
 * @param fileName From Content-Disposition, else the last segment of the URL path.
 */
@Serializable
public data class ResolvedSource(
  val totalBytes: Long,
  val supportsRanges: Boolean,
  val contentType: String?,
  val fileName: String,
)
