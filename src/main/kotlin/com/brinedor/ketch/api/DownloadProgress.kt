package com.brinedor.ketch.api

import kotlinx.serialization.Serializable

/**
 * Progress of a download.
 *
 * @param totalBytes The size of the file, or -1 when the server does not tell it.
 */
@Serializable
public data class DownloadProgress(
  val downloadedBytes: Long,
  val totalBytes: Long,
  val bytesPerSecond: Long,
) {
  /** Percent done, 0 to 100; 0 while the size is unknown. */
  public val percent: Int
    get() = if (totalBytes > 0) (downloadedBytes * 100 / totalBytes).toInt() else 0
}
