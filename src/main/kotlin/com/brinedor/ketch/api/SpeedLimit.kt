package com.brinedor.ketch.api

import kotlin.jvm.JvmInline

import kotlinx.serialization.Serializable

/**
 * A download speed limit in bytes per second.
 *
 * Use the factory methods to create a limit:
 * ```
 * val limit = SpeedLimit.mbps(10)   // 10 MB/s
 * val limit = SpeedLimit.kbps(500)  // 500 KB/s
 * val limit = SpeedLimit.of(1024)   // 1024 bytes/s
 * val limit = SpeedLimit.Unlimited
 * ```
 *
 * @param bytesPerSecond The speed limit in bytes per second.
 *   Use [Unlimited] (0) for no limit.
 */
@Serializable(with = SpeedLimitSerializer::class)
@JvmInline
value class SpeedLimit private constructor(val bytesPerSecond: Long) {
    /**
     * Zero is reserved for Unlimited; of() rejects anything not positive, so no other instance
     * holds 0 or a negative value.
     */
    val isUnlimited: Boolean get() = bytesPerSecond == 0L

    /** Returns the speed limit as a rate string (e.g. "10m", "500k", or raw bytes). */
    override fun toString(): String = format(this)

    companion object {
        /** No speed limit. */
        val Unlimited = SpeedLimit(0)

        /**
         * Create a speed limit from bytes per second.
         *
         * @param bytesPerSecond Must be positive. Use [Unlimited] for no limit.
         * @throws IllegalArgumentException if [bytesPerSecond] is not positive.
         */
        fun of(bytesPerSecond: Long): SpeedLimit {
            // The check keeps 0 and negatives out, since the constructor is private.
            require(bytesPerSecond > 0) { "bytesPerSecond must be positive" }
            return SpeedLimit(bytesPerSecond)
        }

        /** Create a speed limit from kilobytes per second. */
        fun kbps(kilobytesPerSecond: Long): SpeedLimit =
            of(kilobytesPerSecond * 1024)

        /** Create a speed limit from megabytes per second. */
        fun mbps(megabytesPerSecond: Long): SpeedLimit =
            of(megabytesPerSecond * 1024 * 1024)

        /**
         * Parse a rate string into a SpeedLimit.
         *
         * Supported formats: "unlimited", "10m" (MB/s), "500k" (KB/s), raw bytes.
         * Returns null if the input is not valid.
         */
        fun parse(value: String): SpeedLimit? {
            // Trimming and lowercasing make " 10M " and "UNLIMITED" parse like "10m" and
            // "unlimited".
            val trimmed = value.trim().lowercase()
            if (trimmed == "unlimited") return Unlimited
            return when {
                // For example, "10m" gives 10 * 1024 * 1024 = 10485760 bytes/s. The takeIf makes
                // "0m" or "-5m" return null instead of making of() throw.
                trimmed.endsWith("m") ->
                    trimmed.dropLast(1).toLongOrNull()
                        ?.takeIf { it > 0 }?.let { mbps(it) }
                // For example, "500k" gives 512000 bytes/s.
                trimmed.endsWith("k") ->
                    trimmed.dropLast(1).toLongOrNull()
                        ?.takeIf { it > 0 }?.let { kbps(it) }
                else ->
                    trimmed.toLongOrNull()
                        ?.takeIf { it > 0 }?.let { of(it) }
            }
        }

        /** Format a speed limit as a rate string. */
        internal fun format(limit: SpeedLimit): String {
            // Zero is written as "unlimited" because parse rejects "0".
            if (limit.isUnlimited) return "unlimited"
            val bytes = limit.bytesPerSecond
            return when {
                // The largest exact unit wins: 2097152 gives "2m", 3072 gives "3k", and 1536 stays
                // "1536". Each form parses back to the same value.
                bytes % (1024 * 1024) == 0L ->
                    "${bytes / (1024 * 1024)}m"
                bytes % 1024 == 0L ->
                    "${bytes / 1024}k"
                else -> bytes.toString()
            }
        }
    }
}
