package com.brinedor.ketch.api

import kotlinx.serialization.Serializable

/**
 * Priority levels for download scheduling.
 *
 * Priority order (highest to lowest):
 * - [URGENT]
 * - [HIGH]
 * - [NORMAL]
 * - [LOW]
 */
@Serializable
public enum class DownloadPriority {
  /** Lowest priority */
  LOW,

  /**
   * Entries are declared lowest to highest, so ordinal order rises with priority; reordering them
   * changes comparisons.
   */
  NORMAL,

  HIGH,

  /** Highest priority */
  URGENT
}
