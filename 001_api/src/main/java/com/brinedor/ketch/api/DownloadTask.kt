package com.brinedor.ketch.api

import kotlin.time.Instant
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

public interface DownloadTask {
  public val taskId: String
  public val request: StateFlow<DownloadRequest>
  public val createdAt: Instant
  public val state: StateFlow<DownloadState>
  public val segments: StateFlow<List<Segment>>

  public suspend fun pause()

  public suspend fun resume(
    destination: PlatformFile? = null,
  )

  public suspend fun updateHeaders(newHeaders: Map<String, String>)

  public suspend fun cancel()

  public suspend fun setSpeedLimit(limit: SpeedLimit)

  public suspend fun setPriority(priority: DownloadPriority)

  public suspend fun setConnections(connections: Int)

  public suspend fun reschedule(
    schedule: DownloadSchedule,
    conditions: List<DownloadCondition> = emptyList(),
  )

  public suspend fun remove(
    deleteFiles: Boolean = false,
  )

  /**
   * Suspends until state turns terminal. Completed yields the output path, Failed its error,
   * Canceled a KetchError.Canceled, and any other terminal state maps to KetchError.Unknown.
   */
  public suspend fun await(): Result<String> {
    // If the current state is already terminal, this returns at once without waiting.
    val finalState = state.first { it.isTerminal }
    return when (finalState) {
      is DownloadState.Completed -> Result.success(finalState.outputPath)
      is DownloadState.Failed -> Result.failure(finalState.error)
      is DownloadState.Canceled -> Result.failure(KetchError.Canceled())
      else -> Result.failure(KetchError.Unknown(null))
    }
  }
}
