package com.brinedor.ketch.api

import kotlin.time.Instant
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

/**
 * A handle to a download task.
 *
 * Each task represents a single download operation with its own state flow,
 * control methods (pause, resume, cancel), and scheduling capabilities.
 * Multiple tasks can exist simultaneously and each can be monitored
 * independently.
 *
 * Use [await] for convenient completion awaiting with [Result] pattern,
 * or use [state] flow directly for detailed progress information.
 *
 * ## Monitoring with await()
 * ```
 * task.await()
 *     .onSuccess { path -> println("Downloaded: $path") }
 *     .onFailure { error -> println("Failed: ${error.message}") }
 * ```
 *
 * ## Monitoring with state flow
 * ```
 * task.state.collect { state ->
 *     when (state) {
 *         is DownloadState.Downloading ->
 *             println("${state.progress.percent}%")
 *         is DownloadState.Completed ->
 *             println("Done: ${state.outputPath}")
 *         is DownloadState.Failed ->
 *             println("Error: ${state.error.message}")
 *         else -> {}
 *     }
 * }
 * ```
 *
 * ## Control operations
 * ```
 * task.pause()
 * task.resume()
 * task.setSpeedLimit(limit)
 * task.setPriority(DownloadPriority.HIGH)
 * task.cancel()
 * ```
 *
 * ## Scheduling
 * ```
 * // Apply a schedule and conditions (replaces existing)
 * task.reschedule(schedule)
 * task.reschedule(schedule, listOf(WifiCondition))
 * ```
 */
@Suppress("TooManyFunctions")
public interface DownloadTask {
  /** Unique identifier for this download task. */
  public val taskId: String

  /**
   * The request of this task as it stands now, reflecting later changes (headers, speed limit,
   * priority, connections, schedule, destination).
   */
  public val request: StateFlow<DownloadRequest>

  /** Timestamp when this task was created. */
  public val createdAt: Instant

  /**
   * Reactive state flow for this task.
   *
   * Emits [DownloadState] updates as the task progresses through
   * Queued → Downloading → Completed/Failed/Canceled.
   */
  public val state: StateFlow<DownloadState>

  /**
   * Reactive segment states flow for multi-connection downloads.
   *
   * Returns an empty list while pending, non-chunked, or finished.
   */
  public val segments: StateFlow<List<Segment>>

  // ---- Control operations ----

  /**
   * Pauses this download and all its chunks.
   *
   * Only has effect if the download is currently
   * [DownloadState.Downloading].
   * No-op if the task is already terminal
   * (completed, failed, canceled).
   */
  public suspend fun pause()

  /**
   * Resumes this download with an optional new destination.
   * If [destination] is null the original destination is preserved.
   *
   * Only has effect from [DownloadState.Paused],
   * [DownloadState.Queued], [DownloadState.Scheduled] (which starts
   * at once), or [DownloadState.Failed]. When the server serves byte
   * ranges, each segment continues from where it stopped.
   *
   * @param destination Optional destination override, or null to use
   *   the original.
   */
  public suspend fun resume(destination: Destination? = null)

  /** Replaces the request's headers; they are sent on every later request of this task. */
  public suspend fun updateHeaders(newHeaders: Map<String, String>)

  /**
   * Cancels and removes this download task.
   *
   * Deletes associated files and transitions to
   * [DownloadState.Canceled].
   */
  public suspend fun cancel()

  /** Changes the download speed limit in place. */
  public suspend fun setSpeedLimit(limit: SpeedLimit)

  /**
   * Changes the priority of this download.
   * Takes effect when the scheduler picks up
   * the task from the ready queue.
   */
  public suspend fun setPriority(priority: DownloadPriority)

  /**
   * Changes the number of concurrent connections for chunked downloads.
   *
   * @param connections New connection count
   */
  public suspend fun setConnections(connections: Int)

  // ---- Scheduling ----

  /**
   * Applies a schedule and [DownloadCondition]s to this task; it waits in
   * [DownloadState.Scheduled] until both are met.
   *
   * Replaces any existing schedule or conditions.
   */
  public suspend fun reschedule(
    schedule: DownloadSchedule,
    conditions: List<DownloadCondition> = emptyList()
  )

  // ---- Lifecycle ----

  /**
   * Removes this task from the store after it has completed,
   * failed, or been canceled.
   *
   * Unlike [cancel], this deletes the downloaded file only when [deleteFiles] is true.
   * No-op if the task is not in a terminal state.
   */
  public suspend fun remove(deleteFiles: Boolean = false)

  // ---- Await ----

  /**
   * Awaits for the download to complete and returns the result.
   *
   * Suspends until the download
   * reaches a terminal state (Completed, Failed, or Canceled).
   *
   * @return [Result.success] with the output file path if completed,
   *         or [Result.failure] with the error
   */
  public suspend fun await(): Result<String> {
    // Because a StateFlow always hands new collectors its current value, this returns at once when
    // the task is already terminal. Otherwise it suspends until a terminal state arrives, with no
    // timeout; it ends early only if the calling coroutine is cancelled. Later state changes are
    // not observed.
    val finalState = state.first { it.isTerminal }
    // A cancelled task is reported as a failure carrying KetchError.Canceled, so onFailure
    // handlers also run on cancel. Any other state accepted by isTerminal falls to
    // KetchError.Unknown with a null cause rather than throwing.
    return when (finalState) {
      is DownloadState.Completed ->
        Result.success(finalState.outputPath)
      is DownloadState.Failed ->
        Result.failure(finalState.error)
      is DownloadState.Canceled ->
        Result.failure(KetchError.Canceled())
      else ->
        Result.failure(KetchError.Unknown(null))
    }
  }
}
