package com.brinedor.ketch.api

import kotlinx.serialization.Serializable

/** Read-only information about a running Ketch instance. */
@Serializable
public data class KetchStatus(
  val name: String,
  val version: String,
  val revision: String,
  val uptime: Long,
  val config: DownloadConfig,
  val system: SystemInfo,
)
