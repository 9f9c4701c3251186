package com.brinedor.ketch.api

import kotlinx.serialization.Serializable

/** One byte range, [start] to [end] inclusive, of a multi-connection download. */
@Serializable
public data class Segment(
  val index: Int,
  val start: Long,
  val end: Long,
  val downloadedBytes: Long = 0,
)
