package com.brinedor.ketch.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Represents the current state of a download.
 *
 * State transitions:
 * ```
 * add() ──▶ Queued ──▶ Downloading ──▶ Completed
 *           │              │          ├──▶ Failed
 *           │              │          ├──▶ Canceled
 *           │              │          └──▶ Paused
 *           │              │                 │
 *           │              │                 ▼
 *           │              └──▶ Paused ──▶ Queued (resume)
 *           │
 *           └─ schedule set ──▶ Scheduled ──▶ Queued (trigger time reached)
 * ```
 *
 * States are [Serializable]; [Failed] embeds a [KetchError].
 *
 * @see DownloadProgress
 */
@Serializable
public sealed class DownloadState {
    /** Download is queued and waiting to start. */
    @Serializable @SerialName("queued")
    public data object Queued : DownloadState()

    /**
     * Download is scheduled to start at a specific time.
     *
     * @param schedule The schedule configuration
     */
    @Serializable @SerialName("scheduled")
    public data class Scheduled(val schedule: DownloadSchedule) : DownloadState()

    /**
     * Download is actively transferring data.
     *
     * @param progress Current download progress
     */
    @Serializable @SerialName("downloading")
    public data class Downloading(val progress: DownloadProgress) : DownloadState()

    /**
     * Download is paused and can be resumed.
     *
     * @param progress Snapshot of progress at the time of pause
     */
    @Serializable @SerialName("paused")
    public data class Paused(val progress: DownloadProgress) : DownloadState()

    /** Download completed successfully. */
    @Serializable @SerialName("completed")
    public data class Completed(
        /** Path to the downloaded file. */
        val outputPath: String,
    ) : DownloadState()

    /**
     * Download failed with an error.
     *
     * @param error The cause of the failure
     */
    @Serializable @SerialName("failed")
    public data class Failed(val error: KetchError) : DownloadState()

    /** Download was canceled by the user. */
    @Serializable @SerialName("canceled")
    public data object Canceled : DownloadState()

    /** Whether this state is a terminal state (completed, failed, or canceled). */
    public val isTerminal: Boolean
        get() = this is Completed || this is Failed || this is Canceled

    /** Whether the download is actively transferring data. */
    public val isActive: Boolean
        get() = this is Downloading
}
