package com.brinedor.ketch.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.time.Duration
import kotlin.time.Instant

/**
 * Controls when a download starts after being submitted.
 *
 * Three strategies:
 * - [Immediate] — start immediately
 * - [AfterDelay] — wait for a duration before starting
 * - [AtTime] — wait until a specific point in time
 */
@Serializable
sealed class DownloadSchedule {

    /** Start immediately. */
    @Serializable
    @SerialName("immediate")
    data object Immediate : DownloadSchedule()

    /** Start after waiting for [delay]. */
    @Serializable
    @SerialName("after_delay")
    data class AfterDelay(val delay: Duration) : DownloadSchedule()

    /** Start at a specific point in time. */
    @Serializable
    @SerialName("at_time")
    data class AtTime(val startAt: Instant) : DownloadSchedule()
}
