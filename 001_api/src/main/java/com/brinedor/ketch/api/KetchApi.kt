package com.brinedor.ketch.api

import kotlinx.coroutines.flow.StateFlow

/**
 * Facade for managing download tasks.
 */
public interface KetchApi {
  public suspend fun download(
    request: DownloadRequest,
  ): DownloadTask

  public suspend fun start()

  /** Returns the label of the backend in use. */
  public val backendLabel: String

  /**
   * All managed download tasks.
   */
  public val tasks: StateFlow<List<DownloadTask>>

  public suspend fun resolve(
    url: String,
    properties: Map<String, String> = emptyMap(),
  ): ResolvedSource

  public fun close()

  public suspend fun updateConfig(config: DownloadConfig)

  public suspend fun status(): KetchStatus

  public companion object {
    /**
     * Both are const aliases of the build constants, so callers inline their values at compile
     * time and must recompile to pick up changes.
     */
    public const val VERSION: String = KETCH_BUILD_VERSION
    public const val REVISION: String = KETCH_BUILD_REVISION
  }
}
