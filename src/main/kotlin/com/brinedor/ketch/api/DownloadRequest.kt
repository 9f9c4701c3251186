package com.brinedor.ketch.api

import kotlinx.serialization.Serializable

/**
 * What to download and how: the URL, where the file goes, the headers sent with every request,
 * the number of parallel range connections, the speed limit, the queue priority, and when it may
 * start.
 */
@Serializable
public data class DownloadRequest(
  val url: String,
  val destination: Destination,
  val headers: Map<String, String> = emptyMap(),
  val connections: Int = 1,
  val speedLimit: SpeedLimit = SpeedLimit.Unlimited,
  val priority: DownloadPriority = DownloadPriority.NORMAL,
  val schedule: DownloadSchedule = DownloadSchedule.Immediate,
  val conditions: List<DownloadCondition> = emptyList(),
)
