package com.brinedor.ketch.api

import kotlinx.coroutines.flow.StateFlow

/**
 * Download manager for single and multi-connection downloads.
 *
 * Supports pause/resume, progress tracking, cancellation, and concurrent
 * downloads.
 */
@Suppress("TooManyFunctions")
public interface KetchApi {
  /**
   * Label for the active backend.
   */
  public val backendLabel: String

  /**
   * Observable state of all active and tracked downloads.
   *
   * The UI can collect this [StateFlow] to display a download list.
   */
  public val tasks: StateFlow<List<DownloadTask>>

  /**
   * Resolves a URL into a [ResolvedSource]
   * with type and content details.
   */
  public suspend fun resolve(
    url: String,
    headers: Map<String, String> = emptyMap()
  ): ResolvedSource

  /** Starts scheduling and processing pending downloads. */
  public suspend fun start()

  /**
   * Starts a download using structured download options.
   *
   * The returned [DownloadTask] provides
   * the primary interface for monitoring, controlling,
   * and scheduling this download.
   *
   * @return a [DownloadTask] handle for the new download
   */
  public suspend fun download(
    request: DownloadRequest
  ): DownloadTask

  // ---- System operations ----

  /**
   * Returns the current status of this Ketch instance.
   */
  public suspend fun status(): KetchStatus

  /**
   * Updates the download configuration at runtime.
   */
  public suspend fun updateConfig(config: DownloadConfig)

  /** Closes the download manager and releases all held resources. */
  public fun close()

  /**
   * Both values are const, so Kotlin inlines them into calling code when that code is compiled. A
   * consumer built against one library build keeps reporting that build's version and revision,
   * even when run with a different library binary, until it is recompiled.
   */
  public companion object {
    /** Semantic version of the Ketch library. */
    public const val VERSION: String = KETCH_BUILD_VERSION

    /** Git revision (short SHA) of the Ketch library. */
    public const val REVISION: String = KETCH_BUILD_REVISION
  }
}
