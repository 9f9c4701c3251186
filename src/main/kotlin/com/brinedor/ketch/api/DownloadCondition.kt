package com.brinedor.ketch.api

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * A condition that must be met before a download can proceed.
 */
@Serializable
public sealed class DownloadCondition {
  /**
   * A flow that emits true when the condition is met, false otherwise.
   */
  public abstract fun isMet(): Flow<Boolean>

  /** A simple condition for testing. Emits true immediately by default. */
  @Serializable
  @SerialName("test")
  public data class Test(
    @Transient
    val flow: Flow<Boolean> = flowOf(true)
  ) : DownloadCondition() {
    // The flow is transient, so a deserialized condition gets the default flowOf(true) and reports
    // itself met at once.
    override fun isMet(): Flow<Boolean> = flow
  }
}
